// Stand-in for net.minecraft.commands.arguments.DimensionArgument (R): a plain replacement written from the mod's calls.
package net.minecraft.commands.arguments;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public class DimensionArgument implements ArgumentType<Identifier> {
    public static DimensionArgument dimension() { return null; }
    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException { return null; }
    protected DimensionArgument() {}
}
