// Stand-in for net.minecraft.world.item.BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        synchronized (BY_BLOCK) {
            BY_BLOCK.put(block, this);
        }
    }

    public Block getBlock() { return block; }

    /**
     * Places the block on the clicked position if it is free, else next to it on the clicked face; the
     * block's setPlacedBy runs before the stack is used up.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.getBlockState(pos).isAir()) {
            pos = pos.relative(context.getClickedFace());
        }
        BlockState state = block.defaultBlockState();
        if (!level.getBlockState(pos).isAir() || !level.setBlock(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        block.setPlacedBy(level, pos, state, player, stack);
        if (player == null || !player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
