// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour: a block kind's behaviour when used, and its properties builder.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected BlockBehaviour(BlockBehaviour.Properties properties) {
    }

    /** A use with an item in hand; by default the block goes on to useWithoutItem. */
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** A use with the hand; by default nothing happens. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        public BlockBehaviour.Properties setId(ResourceKey<Block> id) { return this; }
        public BlockBehaviour.Properties noOcclusion() { return this; }
        public BlockBehaviour.Properties sound(SoundType sound) { return this; }
        public BlockBehaviour.Properties requiresCorrectToolForDrops() { return this; }
        public BlockBehaviour.Properties strength(float destroyTime, float explosionResistance) { return this; }
        public BlockBehaviour.Properties mapColor(MapColor color) { return this; }
        public static BlockBehaviour.Properties of() { return new BlockBehaviour.Properties(); }
    }
}
