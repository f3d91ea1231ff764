// Stand-in for net.minecraft.server.level.ServerLevel (R): a plain replacement written from the mod's calls.
package net.minecraft.server.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level {
    public MinecraftServer getServer() { return null; }
    public ServerChunkCache getChunkSource() { return null; }
    public boolean shouldTickBlocksAt(BlockPos pos) { return false; }
    public SavedDataStorage getDataStorage() { return null; }
    public boolean addFreshEntity(Entity entity) { return false; }
    public Entity getEntity(UUID id) { return null; }
    protected ServerLevel() {}
}
