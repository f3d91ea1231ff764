// Stand-in for net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper: a worldly container's slots seen from one face.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;

public class WorldlyContainerWrapper implements ResourceHandler<ItemResource> {
    private final WorldlyContainer container;
    private final Direction side;

    public WorldlyContainerWrapper(WorldlyContainer container, Direction side) {
        this.container = container;
        this.side = side;
    }

    @Override
    public int size() {
        return container.getSlotsForFace(side).length;
    }

    /**
     * Takes no transaction and changes the container at once; NeoForge's insert and extract take a
     * TransactionContext that can roll the change back.
     */
    @Override
    public int insert(int index, ItemResource resource, int amount) {
        int slot = container.getSlotsForFace(side)[index];
        ItemStack stack = resource.toStack(amount);
        int moved = amount <= 0 ? 0 : Math.min(amount, WorldlyContainer.room(container, slot, stack, side));
        if (moved <= 0) {
            return 0;
        }
        ItemStack held = container.getItem(slot);
        container.setItem(slot, held.isEmpty() ? stack.copyWithCount(moved) : held.copyWithCount(held.getCount() + moved));
        container.setChanged();
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount) {
        int slot = container.getSlotsForFace(side)[index];
        ItemStack held = container.getItem(slot);
        if (amount <= 0 || held.isEmpty() || !resource.matches(held) || !container.canTakeItemThroughFace(slot, held, side)) {
            return 0;
        }
        int taken = container.removeItem(slot, Math.min(amount, held.getCount())).getCount();
        container.setChanged();
        return taken;
    }
}
