// Stand-in for net.minecraftforge.event.level.BlockEvent: events about a block (a player breaking it).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class BlockEvent {
    private final LevelAccessor level;
    private final BlockPos pos;

    protected BlockEvent(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }

    /** Before a player breaks a block; a DENY result keeps the block. */
    public static class BreakEvent extends BlockEvent {
        public static final EventBus<BlockEvent.BreakEvent> BUS = EventBus.create(BlockEvent.BreakEvent.class);
        private final Player player;
        private Result result;

        public BreakEvent(LevelAccessor level, BlockPos pos, Player player) {
            super(level, pos);
            this.player = player;
        }

        public Player getPlayer() { return player; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }
    }
}
