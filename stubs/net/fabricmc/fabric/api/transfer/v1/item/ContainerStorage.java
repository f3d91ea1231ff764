// Stand-in for net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage: a container's slots as item storage,
// honouring a worldly container's per-face slots and rules, as hoppers do.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

public final class ContainerStorage implements Storage<ItemVariant> {
    private final Container container;
    private final Direction side;

    private ContainerStorage(Container container, Direction side) {
        this.container = container;
        this.side = side;
    }

    public static Storage<ItemVariant> of(Container container, Direction direction) {
        return new ContainerStorage(container, direction);
    }

    private int[] slots() {
        if (container instanceof WorldlyContainer worldly) {
            return worldly.getSlotsForFace(side);
        }
        int[] all = new int[container.getContainerSize()];
        for (int i = 0; i < all.length; i++) all[i] = i;
        return all;
    }

    /** Slot by slot, into stacks of the same item or empty slots the container accepts. */
    @Override
    public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        // The arguments are not checked: a negative maxAmount moves nothing and returns 0 here,
        // while Fabric throws for a negative amount or a blank variant.
        long left = maxAmount;
        for (int slot : slots()) {
            int moved = (int) Math.min(left, WorldlyContainer.room(container, slot, resource.toStack(1), side));
            if (moved > 0) {
                ItemStack current = container.getItem(slot);
                change(slot, resource.toStack(current.getCount() + moved), transaction);
                left -= moved;
            }
        }
        return maxAmount - left;
    }

    @Override
    public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        long left = maxAmount;
        for (int slot : slots()) {
            ItemStack current = container.getItem(slot);
            if (left <= 0 || current.isEmpty() || !resource.matches(current)
                    || container instanceof WorldlyContainer worldly && !worldly.canTakeItemThroughFace(slot, current, side)) {
                continue;
            }
            int moved = (int) Math.min(left, current.getCount());
            change(slot, current.getCount() == moved ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - moved), transaction);
            left -= moved;
        }
        return maxAmount - left;
    }

    /** Writes the slot; an aborted transaction puts back what the slots held before. */
    private void change(int slot, ItemStack stack, TransactionContext transaction) {
        ItemStack before = container.getItem(slot).copy();
        transaction.addCloseCallback((tx, result) -> {
            if (!result.wasCommitted()) {
                container.setItem(slot, before);
            }
        });
        // Slots are written only through setItem; unlike Fabric, nothing calls setChanged on the
        // container once a transaction commits.
        container.setItem(slot, stack);
    }
}
