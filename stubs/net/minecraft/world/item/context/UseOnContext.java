// Stand-in for net.minecraft.world.item.context.UseOnContext: a player using the held item on a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Holds a player's use of a held item on a block; unlike the game, this stub gives an off-hand use
 * an empty stack.
 */
public class UseOnContext {
    private final Player player;
    private final ItemStack itemInHand;
    private final BlockHitResult hitResult;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this.player = player;
        this.itemInHand = hand == InteractionHand.MAIN_HAND ? player.getMainHandItem() : ItemStack.EMPTY;
        this.hitResult = hitResult;
    }

    public Level getLevel() { return player.level(); }
    public BlockPos getClickedPos() { return hitResult.getBlockPos(); }
    public Direction getClickedFace() { return hitResult.getDirection(); }
    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return itemInHand; }
}
