// Stand-in for net.minecraft.world.level.block.state.BlockState (P): a plain replacement written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    public Block getBlock() { return null; }
    public boolean hasProperty(Property<?> property) { return false; }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) { return null; }
    public boolean isAir() { return false; }
    protected BlockState() {}
}
