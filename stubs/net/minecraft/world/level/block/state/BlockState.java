// Stand-in for net.minecraft.world.level.block.state.BlockState: a block as placed (this stand-in has no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    public boolean hasProperty(Property<?> property) { return false; }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) { return this; }
    public boolean isAir() { return block == Blocks.AIR; }

    /** The game's first step of a block use: the held item against this block. */
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return getBlock().useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** The second step, run when useItemOn asked to try with an empty hand. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return getBlock().useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
}
