// Stand-in for net.minecraft.commands.CommandSourceStack (R): a plain replacement written from the mod's calls.
package net.minecraft.commands;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSetSupplier;

public class CommandSourceStack implements SharedSuggestionProvider, PermissionSetSupplier {
    public ServerPlayer getPlayer() { return null; }
    public void sendFailure(Component message) { }
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { }
    public Collection<String> getOnlinePlayerNames() { return null; }
    public MinecraftServer getServer() { return null; }
    protected CommandSourceStack() {}
}
