// Stand-in for net.minecraftforge.items.wrapper.SidedInvWrapper: a worldly container's slots seen from one face.
package net.minecraftforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class SidedInvWrapper implements IItemHandler {
    private final WorldlyContainer inv;
    private final Direction side;

    public SidedInvWrapper(WorldlyContainer inv, Direction side) {
        this.inv = inv;
        this.side = side;
    }

    @Override
    public int getSlots() {
        return inv.getSlotsForFace(side).length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        // A slot at or past the face's slot count throws here; Forge's wrapper returns an empty
        // stack.
        return inv.getItem(inv.getSlotsForFace(side)[slot]);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Likewise, such a slot throws here, where Forge's wrapper returns the stack unchanged.
        int target = inv.getSlotsForFace(side)[slot];
        int moved = Math.min(WorldlyContainer.room(inv, target, stack, side), stack.getCount());
        if (moved <= 0) {
            return stack;
        }
        ItemStack held = inv.getItem(target);
        if (!simulate) {
            inv.setItem(target, held.isEmpty() ? stack.copyWithCount(moved) : held.copyWithCount(held.getCount() + moved));
            inv.setChanged();
        }
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int target = inv.getSlotsForFace(side)[slot];
        ItemStack held = inv.getItem(target);
        if (amount <= 0 || held.isEmpty() || !inv.canTakeItemThroughFace(target, held, side)) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(amount, held.getCount());
        if (simulate) {
            return held.copyWithCount(taken);
        }
        ItemStack out = inv.removeItem(target, taken);
        inv.setChanged();
        return out;
    }
}
