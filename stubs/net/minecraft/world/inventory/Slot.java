// Stand-in for net.minecraft.world.inventory.Slot (R): a plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public Slot(Container container, int slot, int x, int y) {}
    public boolean hasItem() { return false; }
    public ItemStack getItem() { return null; }
    public void setByPlayer(ItemStack stack) { }
    public void setChanged() { }
    public int getContainerSlot() { return 0; }
    public int index;
    public Container container;
    public boolean mayPlace(ItemStack stack) { return false; }
    public boolean isActive() { return false; }
    public boolean mayPickup(Player player) { return false; }
    protected Slot() {}
}
