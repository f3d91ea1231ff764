// Stand-in for net.minecraft.commands.arguments.IdentifierArgument (R): a plain replacement written from the mod's calls.
package net.minecraft.commands.arguments;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;

public class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() { return null; }
    public static Identifier getId(CommandContext<CommandSourceStack> context, String name) { return null; }
    protected IdentifierArgument() {}
}
