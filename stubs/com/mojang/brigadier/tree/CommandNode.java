// Stand-in for com.mojang.brigadier.tree.CommandNode (P): a plain replacement written from the mod's calls.
package com.mojang.brigadier.tree;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class CommandNode <S> {
    protected CommandNode() {}
}
