// Stand-in for com.mojang.brigadier.arguments.StringArgumentType (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.arguments;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    public static String getString(CommandContext<?> context, String name) { return null; }
    public static StringArgumentType word() { return null; }
    protected StringArgumentType() {}
}
