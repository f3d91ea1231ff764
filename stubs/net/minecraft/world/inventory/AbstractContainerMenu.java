// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (R): a plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public boolean stillValid(Player player) { return false; }
    public int containerId;
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {}
    protected static void checkContainerSize(Container container, int minSize) { }
    protected static void checkContainerDataCount(ContainerData data, int minSize) { }
    protected void addDataSlots(ContainerData data) { }
    protected Slot addSlot(Slot slot) { return null; }
    public NonNullList<Slot> slots;
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) { return false; }
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) { }
    public void broadcastChanges() { }
    public void removed(Player player) { }
    public Slot getSlot(int index) { return null; }
    public boolean clickMenuButton(Player player, int id) { return false; }
    public ItemStack quickMoveStack(Player player, int index) { return null; }
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) { return false; }
    public boolean canDragTo(Slot slot) { return false; }
    protected AbstractContainerMenu() {}
}
