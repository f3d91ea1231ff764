// Stand-in for net.minecraft.world.SimpleContainer: a plain fixed-size container.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    /** Stores the stack, cut down to the slot's limit. */
    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        int limit = getMaxStackSize(stack);
        if (!stack.isEmpty() && stack.getCount() > limit) {
            stack.setCount(limit);
        }
        setChanged();
    }

    /**
     * The body is empty and there are no listeners here, while the game's SimpleContainer tells
     * each added listener of the change.
     */
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }
}
