// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.block.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    public BlockPos getBlockPos() { return null; }
    public boolean isRemoved() { return false; }
    public Level getLevel() { return null; }
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {}
    public void setChanged() { }
    protected void saveAdditional(ValueOutput output) { }
    protected void loadAdditional(ValueInput input) { }
    protected Level level;
    protected BlockPos worldPosition;
    public void setRemoved() { }
    public void preRemoveSideEffects(BlockPos pos, BlockState state) { }
    protected BlockEntity() {}
}
