// Stand-in for com.mojang.brigadier.arguments.ArgumentType (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.arguments;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface ArgumentType <T> {
}
