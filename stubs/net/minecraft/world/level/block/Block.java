// Stand-in for net.minecraft.world.level.block.Block (P): a plain replacement written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    public static void popResource(Level level, BlockPos pos, ItemStack stack) { }
    public BlockState defaultBlockState() { return null; }
    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
