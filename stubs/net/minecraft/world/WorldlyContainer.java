// Stand-in for net.minecraft.world.WorldlyContainer (P): a plain replacement written from the mod's calls.
package net.minecraft.world;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public interface WorldlyContainer extends Container {
    default int[] getSlotsForFace(Direction side) { return null; }
    default boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return false; }
    default boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return false; }
}
