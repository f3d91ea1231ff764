// Stand-in for net.neoforged.neoforge.event.level.block.BreakBlockEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.event.level.block;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BreakBlockEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    public LevelAccessor getLevel() { return null; }
    public Player getPlayer() { return null; }
    public BlockPos getPos() { return null; }
    protected BreakBlockEvent() {}
}
