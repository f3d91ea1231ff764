package za.co.weldedor.neroeconomy.vault;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import za.co.weldedor.neroeconomy.goods.Lot;

/**
 * A fixed set of shown slots over a vault's stacks, with the stacks that are not shown held back
 * in order.
 */
public final class VaultWindow {
    /** One cell per shown slot; null for an empty slot. */
    private final Lot[] slots;
    private final List<Lot> hidden;

    /**
     * Keeps the array and list as given. Only open() builds instances, with fresh ones.
     */
    private VaultWindow(Lot[] slots, List<Lot> hidden) {
        this.slots = slots;
        this.hidden = hidden;
    }

    /**
     * Shows showable stacks in order until the slots run out; everything else is held back.
     * Null stacks are skipped.
     */
    public static VaultWindow open(List<Lot> stacks, int slots, Predicate<Lot> showable) {
        Lot[] shown = new Lot[Math.max(0, slots)];
        List<Lot> hidden = new ArrayList<>();
        int next = 0;

        for (Lot lot : stacks) {
            if (lot == null) {
                continue;
            }

            // An unshowable stack is held back even while slots are free, and every stack after
            // the last slot fills is held back, keeping its relative order.
            if (next < shown.length && showable.test(lot)) {
                shown[next++] = lot;
            } else {
                hidden.add(lot);
            }
        }
        return new VaultWindow(shown, hidden);
    }

    /** The number of slots. */
    public int size() {
        return slots.length;
    }

    public Lot slot(int index) {
        return index < 0 || index >= slots.length ? null : slots[index];
    }

    /**
     * A null lot empties the slot; an out-of-range index is ignored.
     */
    public void set(int index, Lot lot) {
        if (index >= 0 && index < slots.length) {
            slots[index] = lot;
        }
    }

    /** How many stacks are held back. */
    public int hiddenCount() {
        return hidden.size();
    }

    /** How many slots are occupied. */
    public int shownCount() {
        int count = 0;
        for (Lot lot : slots) {
            if (lot != null) {
                count++;
            }
        }
        return count;
    }

    public int stackCount() {
        return shownCount() + hidden.size();
    }

    /**
     * Fills empty slots from the held-back stacks that are showable, in order, without moving the
     * stacks already shown.
     *
     * @return the slots that were filled, in order
     */
    public List<Integer> surface(Predicate<Lot> showable) {
        List<Integer> filled = new ArrayList<>();
        int slot = 0;

        // index is not advanced after a removal, because remove() shifts the next candidate into
        // it.
        for (int index = 0; index < hidden.size(); ) {
            // The slot scan never restarts, because no slot empties during this loop.
            while (slot < slots.length && slots[slot] != null) {
                slot++;
            }
            if (slot >= slots.length) {
                // Once every slot is full, the remaining held-back stacks keep their order.
                break;
            }
            Lot candidate = hidden.get(index);
            if (!showable.test(candidate)) {
                index++;
                continue;
            }
            slots[slot] = candidate;
            hidden.remove(index);
            filled.add(slot);
        }
        return filled;
    }

    /** The shown stacks, then the held-back ones. */
    public List<Lot> contents() {
        // Shown stacks come first in slot order, so writing this back can reorder the vault
        // relative to its original list.
        List<Lot> out = new ArrayList<>(slots.length + hidden.size());

        for (Lot lot : slots) {
            if (lot != null) {
                out.add(lot);
            }
        }
        out.addAll(hidden);
        return out;
    }
}
