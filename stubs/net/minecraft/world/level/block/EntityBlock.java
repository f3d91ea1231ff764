// Stand-in for net.minecraft.world.level.block.EntityBlock: a block that carries a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** The block entity placed with this block, or null for none. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);

    /** What ticks the block entity each level tick, or null for nothing. */
    default <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return null;
    }
}
