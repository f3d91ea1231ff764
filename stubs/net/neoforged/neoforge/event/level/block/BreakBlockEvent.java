// Stand-in for net.neoforged.neoforge.event.level.block.BreakBlockEvent: before a player breaks a block; cancelling keeps it.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BreakBlockEvent extends Event implements ICancellableEvent {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final Player player;

    public BreakBlockEvent(LevelAccessor level, BlockPos pos, Player player) {
        this.level = level;
        this.pos = pos;
        this.player = player;
    }

    public LevelAccessor getLevel() { return level; }
    public Player getPlayer() { return player; }
    public BlockPos getPos() { return pos; }
}
