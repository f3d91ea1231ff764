// Stand-in for com.mojang.brigadier.arguments.IntegerArgumentType (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.arguments;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.context.CommandContext;

public class IntegerArgumentType implements ArgumentType<Integer> {
    public static IntegerArgumentType integer(int min, int max) { return null; }
    public static int getInteger(CommandContext<?> context, String name) { return 0; }
    public static IntegerArgumentType integer() { return null; }
    protected IntegerArgumentType() {}
}
