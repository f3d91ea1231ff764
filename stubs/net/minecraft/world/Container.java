// Stand-in for net.minecraft.world.Container: numbered item slots (player inventories, block entities, menus' grids).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);

    /** Takes up to amount from the slot. */
    ItemStack removeItem(int slot, int amount);

    /** Empties the slot and returns what it held. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);
    void clearContent();

    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
}
