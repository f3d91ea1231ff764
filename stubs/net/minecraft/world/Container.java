// Stand-in for net.minecraft.world.Container (R): a plain replacement written from the mod's calls.
package net.minecraft.world;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    default int getMaxStackSize(ItemStack stack) { return 0; }
    default int getMaxStackSize() { return 0; }
    default ItemStack getItem(int slot) { return null; }
    default boolean canPlaceItem(int slot, ItemStack stack) { return false; }
    default boolean stillValid(Player player) { return false; }
    default int getContainerSize() { return 0; }
    default boolean isEmpty() { return false; }
    default ItemStack removeItem(int slot, int amount) { return null; }
    default ItemStack removeItemNoUpdate(int slot) { return null; }
    default void setItem(int slot, ItemStack stack) { }
    default void setChanged() { }
    default void clearContent() { }
}
