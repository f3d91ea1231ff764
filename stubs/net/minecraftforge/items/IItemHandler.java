// Stand-in for net.minecraftforge.items.IItemHandler: slots that hoppers and pipes insert into and extract from.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Inserts into the slot; returns what did not fit. With simulate nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount out of the slot; returns what was taken. With simulate nothing changes. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
