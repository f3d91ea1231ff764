// Stand-in for net.minecraft.commands.Commands: command-tree builders and the op-level checks.
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.PermissionSetSupplier;

/**
 * Builds Brigadier command nodes for command sources; hasPermission makes a predicate that runs
 * the given check on a source's permissions.
 */
public class Commands {
    public static final PermissionCheck LEVEL_GAMEMASTERS = PermissionCheck.atLeast(2);
    public static final PermissionCheck LEVEL_ADMINS = PermissionCheck.atLeast(3);

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static <T extends PermissionSetSupplier> Predicate<T> hasPermission(PermissionCheck check) {
        return source -> check.check(source.permissions());
    }

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
