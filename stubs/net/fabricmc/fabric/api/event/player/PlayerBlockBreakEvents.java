// Stand-in for net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents: Fabric's events around a player breaking a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    /** Fired before the block is broken; a listener returning false cancels the break. */
    public static final Event<PlayerBlockBreakEvents.Before> BEFORE = new Event<>();

    private PlayerBlockBreakEvents() {}

    public interface Before {
        boolean beforeBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
