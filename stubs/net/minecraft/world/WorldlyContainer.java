// Stand-in for net.minecraft.world.WorldlyContainer: a container whose slots hoppers reach per face.
package net.minecraft.world;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public interface WorldlyContainer extends Container {
    int[] getSlotsForFace(Direction side);
    boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side);
    boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side);

    /**
     * How many of the stack a hopper can put into the slot from that face, for each loader's item transfer: none
     * unless the container takes it there and the slot is empty or holds the same item; else the room left.
     */
    static int room(Container container, int slot, ItemStack stack, Direction side) {
        ItemStack held = container.getItem(slot);
        if (!container.canPlaceItem(slot, stack)
                || container instanceof WorldlyContainer worldly && !worldly.canPlaceItemThroughFace(slot, stack, side)
                || !held.isEmpty() && !ItemStack.isSameItemSameComponents(held, stack)) {
            return 0;
        }
        return Math.max(0, container.getMaxStackSize(stack) - held.getCount());
    }
}
