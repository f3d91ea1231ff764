// Stand-in for net.minecraft.server.level.ServerPlayer (R): a plain replacement written from the mod's calls.
package net.minecraft.server.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public boolean hasDisconnected() { return false; }
    public void sendSystemMessage(Component message) { }
    public ServerLevel level() { return null; }
    public OptionalInt openMenu(MenuProvider provider) { return null; }
    public void doCloseContainer() { }
    public PermissionSet permissions() { return null; }
    public ServerStatsCounter getStats() { return null; }
    protected ServerPlayer() {}
}
