// Stand-in for com.mojang.brigadier.arguments.LongArgumentType (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.arguments;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.context.CommandContext;

public class LongArgumentType implements ArgumentType<Long> {
    public static LongArgumentType longArg(long min) { return null; }
    public static long getLong(CommandContext<?> context, String name) { return 0; }
    protected LongArgumentType() {}
}
