package za.co.weldedor.neroeconomy.direct;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.goods.Lot;

/**
 * One player's offer: nine slots.
 *
 * <p>A container, because offered goods physically sit in it while both
 * windows are open, and the menu binds it to slots like any other.
 * Any edit marks the offer {@link #touched}, so the next settlement
 * re-reads the slots itself.
 */
public final class TradeOffer implements Container {
    /** Slots in one offer. */
    public static final int SLOTS = 9;

    private final NonNullList<ItemStack> slots = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /** The Lot each slot last genuinely contained, the server's own record. */
    private final Lot[] agreed = new Lot[SLOTS];
    /**
     * Set by any container-side edit and cleared by settled or empty. LiveTrade re-reads the slots
     * only while this is set.
     */
    private boolean touched;

    TradeOffer() {
    }

    boolean touched() {
        return touched;
    }

    void settled() {
        touched = false;
    }

    Lot agreed(int slot) {
        return agreed[slot];
    }

    void agree(int slot, Lot lot) {
        agreed[slot] = lot;
    }

    /** The slot's contents as the server reads them now. */
    ItemStack stack(int slot) {
        return slots.get(slot);
    }

    /** Server-side write that does not mark the offer touched. */
    void put(int slot, ItemStack stack) {
        // Server-side writes, such as clearing rejected goods, must not trigger another
        // settlement.
        slots.set(slot, stack);
    }

    /** Clears every slot and its agreed Lot. */
    void empty() {
        for (int i = 0; i < SLOTS; i++) {
            slots.set(i, ItemStack.EMPTY);
            agreed[i] = null;
        }
        touched = false;
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < SLOTS ? slots.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(slots, slot, amount);
        // Removing nothing leaves the offer untouched.
        if (!removed.isEmpty()) {
            touched = true;
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack removed = ContainerHelper.takeItem(slots, slot);
        if (!removed.isEmpty()) {
            touched = true;
        }
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // A slot index outside 0 to 8 is ignored and does not mark the offer touched.
        if (slot >= 0 && slot < SLOTS) {
            slots.set(slot, stack);
            touched = true;
        }
    }

    @Override
    public void setChanged() {
        touched = true;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true, because LiveTrade checks window identity and player presence itself on
        // every tick.
        return true;
    }

    @Override
    public void clearContent() {
    }
}
