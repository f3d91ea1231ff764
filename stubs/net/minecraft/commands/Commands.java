// Stand-in for net.minecraft.commands.Commands (R): a plain replacement written from the mod's calls.
package net.minecraft.commands;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.PermissionSetSupplier;

public class Commands {
    public static PermissionCheck LEVEL_ADMINS = null;
    public static PermissionCheck LEVEL_GAMEMASTERS = null;
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return null; }
    public static <T> RequiredArgumentBuilder<CommandSourceStack,T> argument(String name, ArgumentType<T> type) { return null; }
    public static <T extends PermissionSetSupplier> Predicate<T> hasPermission(PermissionCheck check) { return null; }
    protected Commands() {}
    public enum CommandSelection {
        ;
    }
}
