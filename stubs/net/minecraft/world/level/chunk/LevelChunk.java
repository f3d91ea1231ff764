// Stand-in for net.minecraft.world.level.chunk.LevelChunk: one 16x16 column of a level, read through the level.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads everything through its level: unlike the game, getBlockEntities scans every level block
 * entity on each call, so x = -1 falls in chunk -1.
 */
public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** The block entities standing in this column. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        for (BlockEntity entity : level.blockEntities()) {
            BlockPos pos = entity.getBlockPos();
            if (pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ) {
                found.put(pos, entity);
            }
        }
        return found;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
}
