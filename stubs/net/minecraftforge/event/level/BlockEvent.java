// Stand-in for net.minecraftforge.event.level.BlockEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class BlockEvent {
    public LevelAccessor getLevel() { return null; }
    public BlockPos getPos() { return null; }
    protected BlockEvent() {}
    public static class BreakEvent extends BlockEvent {
        public static EventBus<BlockEvent.BreakEvent> BUS = null;
        public Player getPlayer() { return null; }
        public void setResult(Result result) { }
        protected BreakEvent() {}
    }
}
