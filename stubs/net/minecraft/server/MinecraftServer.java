// Stand-in for net.minecraft.server.MinecraftServer (R): a plain replacement written from the mod's calls.
package net.minecraft.server;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    public PlayerList getPlayerList() { return null; }
    public void execute(Runnable task) { }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return null; }
    public int getTickCount() { return 0; }
    public ResourceManager getResourceManager() { return null; }
    public ServerLevel overworld() { return null; }
    public RegistryAccess registryAccess() { return null; }
    public Path getWorldPath(LevelResource resource) { return null; }
    public Iterable<ServerLevel> getAllLevels() { return null; }
    public boolean isSameThread() { return false; }
    public boolean isStopped() { return false; }
    public <V> CompletableFuture<V> submit(Supplier<V> task) { return null; }
    public LevelData.RespawnData getRespawnData() { return null; }
    protected MinecraftServer() {}
}
