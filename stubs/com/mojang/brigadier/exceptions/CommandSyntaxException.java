// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.exceptions;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class CommandSyntaxException extends Exception {
    protected CommandSyntaxException() {}
}
