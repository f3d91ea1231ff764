// Stand-in for net.minecraft.server.players.PlayerList (R): a plain replacement written from the mod's calls.
package net.minecraft.server.players;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    public ServerPlayer getPlayerByName(String name) { return null; }
    public ServerPlayer getPlayer(UUID uuid) { return null; }
    public MinecraftServer getServer() { return null; }
    public List<ServerPlayer> getPlayers() { return null; }
    protected PlayerList() {}
}
