// Stand-in for net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.event.player;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PlayerBlockBreakEvents {
    public static final Event<PlayerBlockBreakEvents.Before> BEFORE = new Event<>();
    protected PlayerBlockBreakEvents() {}
    public interface Before {
        boolean beforeBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
