// Stand-in for com.mojang.brigadier.arguments.BoolArgumentType (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.arguments;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.context.CommandContext;

public class BoolArgumentType implements ArgumentType<Boolean> {
    public static BoolArgumentType bool() { return null; }
    public static boolean getBool(CommandContext<?> context, String name) { return false; }
    protected BoolArgumentType() {}
}
