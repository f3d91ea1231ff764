// Stand-in for net.minecraft.world.level.chunk.LevelChunk (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    public Map<BlockPos,BlockEntity> getBlockEntities() { return null; }
    public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    public BlockState getBlockState(BlockPos pos) { return null; }
    protected LevelChunk() {}
}
