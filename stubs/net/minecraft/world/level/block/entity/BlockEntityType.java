// Stand-in for net.minecraft.world.level.block.entity.BlockEntityType (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.block.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType <T extends BlockEntity> {
    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }
    public interface BlockEntitySupplier <T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
