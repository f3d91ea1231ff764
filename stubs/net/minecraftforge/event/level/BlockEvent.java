// Stand-in for net.minecraftforge.event.level.BlockEvent: events about a block (a player breaking it).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public class BlockEvent {
    private final LevelAccessor level;
    private final BlockPos pos;

    protected BlockEvent(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }

    /** Before a player breaks a block; cancelling it keeps the block. */
    public static class BreakEvent extends BlockEvent {
        public static final CancellableEventBus<BlockEvent.BreakEvent> BUS = CancellableEventBus.create(BlockEvent.BreakEvent.class);
        private final Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, Player player) {
            super(level, pos);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }
}
