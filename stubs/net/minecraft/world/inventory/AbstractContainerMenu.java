// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu: a menu's slots, data values and carried stack,
// the game's slot clicks and shift-clicks, and the changes it sends to the client through its synchronizer.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    /** The slot index of a click outside the window: the carried stack is dropped. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    private final MenuType<?> menuType;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    public final List<DataSlot> dataSlots = new ArrayList<>();
    /** What the client was last sent, to send only changes. */
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    public abstract boolean stillValid(Player player);

    /** Shift-click on a slot; returns a copy of what moved, or EMPTY to stop. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int minSize) {
        if (data.getCount() < minSize) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSlots.add(DataSlot.forContainer(data, i));
            remoteData.add(0);
        }
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    public boolean isValidSlotIndex(int index) {
        return index == -1 || index == SLOT_CLICKED_OUTSIDE || index >= 0 && index < slots.size();
    }

    public boolean clickMenuButton(Player player, int id) { return false; }
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) { return true; }
    public boolean canDragTo(Slot slot) { return true; }

    // ----- client sync -------------------------------------------------------

    /** Set when the menu opens for a player; everything is sent at once, then changes. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack copy = slots.get(i).getItem().copy();
            remoteSlots.set(i, copy);
            items.add(copy);
        }
        remoteCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).get();
            remoteData.set(i, data[i]);
        }
        if (synchronizer != null) {
            synchronizer.sendInitialData(this, items, remoteCarried.copy(), data);
        }
    }

    /** Sends the slots, carried stack and data values that changed since the last call. */
    public void broadcastChanges() {
        // Only the synchronizer hears of changes here, while the game's menu also tells its
        // container listeners and tags updates with a state id, which this stub does not keep.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), stack)) {
                ItemStack copy = stack.copy();
                remoteSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy.copy());
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (remoteData.get(i) != value) {
                remoteData.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    /** On a client copy: the contents the server sent when the menu opened. */
    public void initializeContents(List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) {
            getSlot(i).set(items.get(i));
        }
        this.carried = carried;
    }

    /** On a client copy: one slot the server sent. */
    public void setItem(int slot, ItemStack stack) {
        if (isValidSlotIndex(slot) && slot >= 0) getSlot(slot).set(stack);
    }

    /** On a client copy: one data value the server sent. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    // ----- closing -----------------------------------------------------------

    /** The menu closes for the player: a carried stack goes back to the inventory (or drops). */
    public void removed(Player player) {
        // Here only a disconnect drops the stack, popped at the block position, while the game
        // also drops it for a removed player that is not changing dimension, and throws it from
        // the player.
        if (player instanceof ServerPlayer server && !carried.isEmpty()) {
            if (server.hasDisconnected()) {
                Block.popResource(player.level(), player.blockPosition(), carried);
            } else {
                player.getInventory().placeItemBackInInventory(carried);
            }
            carried = ItemStack.EMPTY;
        }
    }

    // ----- clicks ------------------------------------------------------------

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        // Only pickup, quick move, hotbar swap and pick-all inputs act here, while the game also
        // handles throw, clone and drag clicks.
        if (input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) {
            if (button != 0 && button != 1) return;
            boolean primary = button == 0;
            if (slotIndex == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    // The stack is popped at the block position here, while the game throws it
                    // from the player.
                    Block.popResource(player.level(), player.blockPosition(), primary ? carried : carried.split(1));
                    if (primary) carried = ItemStack.EMPTY;
                }
            } else if (slotIndex >= 0 && input == ContainerInput.QUICK_MOVE) {
                Slot slot = slots.get(slotIndex);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && slot.getItem().getItem() == moved.getItem()) {
                    moved = quickMoveStack(player, slotIndex);
                }
            } else if (slotIndex >= 0) {
                pickup(slots.get(slotIndex), primary, player);
            }
        } else if (input == ContainerInput.SWAP && slotIndex >= 0 && button >= 0 && button < 9) {
            // Only hotbar buttons 0 to 8 reach this, while the game's swap also takes 40 for the
            // offhand.
            swap(slots.get(slotIndex), button, player);
        } else if (input == ContainerInput.PICKUP_ALL && slotIndex >= 0) {
            pickupAll(slots.get(slotIndex), button, player);
        }
    }

    /**
     * This lacks the game's item click overrides, such as bundles taking or giving items, which
     * run there before the normal pickup and place.
     */
    private void pickup(Slot slot, boolean primary, Player player) {
        ItemStack inSlot = slot.getItem();
        ItemStack held = carried;
        if (inSlot.isEmpty()) {
            if (!held.isEmpty()) {
                carried = slot.safeInsert(held, primary ? held.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (held.isEmpty()) {
                int count = primary ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                Optional<ItemStack> taken = slot.tryRemove(count, Integer.MAX_VALUE, player);
                taken.ifPresent(stack -> {
                    carried = stack;
                    slot.onTake(player, stack);
                });
            } else if (slot.mayPlace(held)) {
                if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                    carried = slot.safeInsert(held, primary ? held.getCount() : 1);
                } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                    carried = inSlot;
                    slot.setByPlayer(held);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                Optional<ItemStack> taken = slot.tryRemove(inSlot.getCount(), held.getMaxStackSize() - held.getCount(), player);
                taken.ifPresent(stack -> {
                    held.grow(stack.getCount());
                    slot.onTake(player, stack);
                });
            }
        }
        slot.setChanged();
    }

    private void swap(Slot slot, int hotbar, Player player) {
        Inventory inventory = player.getInventory();
        ItemStack source = inventory.getItem(hotbar);
        ItemStack target = slot.getItem();
        if (source.isEmpty() && target.isEmpty()) return;
        if (source.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(hotbar, target);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, target);
            }
        } else if (target.isEmpty()) {
            if (slot.mayPlace(source)) {
                int max = slot.getMaxStackSize(source);
                if (source.getCount() > max) {
                    slot.setByPlayer(source.split(max));
                } else {
                    inventory.setItem(hotbar, ItemStack.EMPTY);
                    slot.setByPlayer(source);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(source)) {
            int max = slot.getMaxStackSize(source);
            if (source.getCount() > max) {
                slot.setByPlayer(source.split(max));
                slot.onTake(player, target);
                inventory.placeItemBackInInventory(target);
            } else {
                inventory.setItem(hotbar, target);
                slot.setByPlayer(source);
                slot.onTake(player, target);
            }
        }
    }

    private void pickupAll(Slot clicked, int button, Player player) {
        if (carried.isEmpty() || clicked.hasItem() && clicked.mayPickup(player)) return;
        int start = button == 0 ? 0 : slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        // Partial stacks first, then full ones.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                Slot slot = slots.get(i);
                ItemStack stack = slot.getItem();
                if (slot.hasItem() && ItemStack.isSameItemSameComponents(stack, carried) && slot.mayPickup(player)
                        && canTakeItemForPickAll(carried, slot) && (pass != 0 || stack.getCount() != stack.getMaxStackSize())) {
                    carried.grow(slot.safeTake(stack.getCount(), carried.getMaxStackSize() - carried.getCount(), player).getCount());
                }
            }
        }
    }

    /** Moves the stack into slots start..end-1: first onto matching stacks, then into one empty slot. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverseDirection ? endIndex - 1 : startIndex;
                    !stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex); i += reverseDirection ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int max = slot.getMaxStackSize(target);
                    int total = target.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverseDirection ? endIndex - 1 : startIndex;
                    reverseDirection ? i >= startIndex : i < endIndex; i += reverseDirection ? -1 : 1) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
