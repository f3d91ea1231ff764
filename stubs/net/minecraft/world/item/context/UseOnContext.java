// Stand-in for net.minecraft.world.item.context.UseOnContext (R): a plain replacement written from the mod's calls.
package net.minecraft.world.item.context;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class UseOnContext {
    public Level getLevel() { return null; }
    public BlockPos getClickedPos() { return null; }
    public Player getPlayer() { return null; }
    public ItemStack getItemInHand() { return null; }
    protected UseOnContext() {}
}
