// Stand-in for net.minecraft.world.level.Level (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, BlockGetter {
    public boolean hasChunk(int chunkX, int chunkZ) { return false; }
    public LevelChunk getChunk(int chunkX, int chunkZ) { return null; }
    public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    public ResourceKey<Level> dimension() { return null; }
    public boolean isClientSide() { return false; }
    public RegistryAccess registryAccess() { return null; }
    public long getGameTime() { return 0; }
    public MinecraftServer getServer() { return null; }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return false; }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area, Predicate<? super T> filter) { return null; }
    public BlockState getBlockState(BlockPos pos) { return null; }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }
    protected Level() {}
}
