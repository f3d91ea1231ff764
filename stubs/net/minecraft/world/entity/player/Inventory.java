// Stand-in for net.minecraft.world.entity.player.Inventory: a player's 36 slots (hotbar 0-8 first) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The 36 main slots, live. */
    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Not a hotbar slot: " + slot);
        }
        selected = slot;
    }

    /** The stack in the main hand. */
    public ItemStack getSelectedItem() { return items.get(selected); }

    /**
     * Merges the stack into matching stacks (the selected slot first), then into empty slots.
     * The stack shrinks by what went in; true when anything did.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        int left;
        do {
            left = stack.getCount();
            stack.setCount(addResource(stack));
        } while (!stack.isEmpty() && stack.getCount() < left);
        if (stack.getCount() == before && player != null && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    /** Puts the stack back as add() does; what does not fit drops at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        // Leftovers pop at the player's block here, while the game throws them from the player
        // instead.
        add(stack);
        if (!stack.isEmpty() && player != null) {
            Block.popResource(player.level(), player.blockPosition(), stack.copy());
            stack.setCount(0);
        }
    }

    private int addResource(ItemStack stack) {
        int slot = slotWithRoomFor(stack);
        if (slot < 0) {
            slot = freeSlot();
        }
        if (slot < 0) {
            return stack.getCount();
        }
        ItemStack target = items.get(slot);
        if (target.isEmpty()) {
            target = stack.copyWithCount(0);
            items.set(slot, target);
        }
        int moved = Math.max(0, Math.min(stack.getCount(), getMaxStackSize(target) - target.getCount()));
        target.grow(moved);
        return stack.getCount() - moved;
    }

    private int slotWithRoomFor(ItemStack stack) {
        if (hasRoom(items.get(selected), stack)) {
            return selected;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRoom(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasRoom(ItemStack target, ItemStack stack) {
        return !target.isEmpty() && ItemStack.isSameItemSameComponents(target, stack) && target.isStackable()
                && target.getCount() < getMaxStackSize(target);
    }

    private int freeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This returns 36 here, while the game also counts the armor and offhand slots.
     */
    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.removeItem(items, slot, amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    /**
     * The body is empty here, while the game's inventory counts each change.
     */
    @Override public void setChanged() { }
    /**
     * Here only the owner, while alive, passes, while the game allows any player near the owner.
     */
    @Override public boolean stillValid(Player player) { return player == this.player && player.isAlive(); }
    @Override public void clearContent() { items.clear(); }
}
