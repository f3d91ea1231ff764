package za.co.weldedor.neroeconomy.trader;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.rules.RuleInventory;

/**
 * One trader's rule-reachable slot window: the INPUTS (slots 0-8) are what
 * the trader offers and are taken from; incoming goods fill the OUTPUTS
 * (slots 9-17), and the INPUTS first as well when the bound rule sells.
 * Only pristine lots are stored; anything else, anything that does not fit
 * and anything arriving while unreachable goes to {@code overflow}.
 */
public final class TraderInventory implements RuleInventory {
    public static final int INPUTS = 9;
    public static final int OUTPUTS = 9;
    /**
     * Inputs are indices 0-8 and outputs 9-17. SLOTS is the exclusive end of the output range.
     */
    public static final int SLOTS = INPUTS + OUTPUTS;

    /**
     * The window over a block entity's storage; the host supplies the
     * per-item stack limit. {@code unmodified} yields only slots still
     * holding an unmodified lot; {@code set} with {@code null} empties a slot.
     */
    public interface Slots {
        boolean reachable();

        boolean empty(int index);

        Lot unmodified(int index);

        void set(int index, Lot lot);

        int limit(String item);
    }

    private final Slots slots;
    private final boolean sells;
    private final Consumer<Lot> overflow;
    private final boolean supplies;

    public TraderInventory(Slots slots, boolean sells, Consumer<Lot> overflow) {
        this(slots, sells, overflow, true);
    }

    /**
     * {@code supplies} gates what can be taken: a false answer makes the
     * input window invisible to {@link #available}, {@link #goods} and
     * {@link #take}. Filling is untouched.
     */
    public TraderInventory(Slots slots, boolean sells, Consumer<Lot> overflow, boolean supplies) {
        // Both are required: overflow is the only outlet for goods that cannot be stored.
        if (slots == null || overflow == null) throw new IllegalArgumentException("trader inventory");
        this.slots = slots;
        this.sells = sells;
        this.overflow = overflow;
        this.supplies = supplies;
    }

    @Override
    public boolean reachable() {
        return slots.reachable();
    }

    @Override
    public long available(String item) {
        if (item == null || !reachable() || !supplies) return 0;
        long total = 0;
        for (int i = 0; i < INPUTS; i++) {
            Lot lot = slots.unmodified(i);
            // Only unmodified lots count, so altered stacks in the inputs are never offered.
            if (lot != null && lot.item().equals(item)) total += lot.count();
        }
        return total;
    }

    @Override
    public Map<String, Long> goods() {
        var out = new TreeMap<String, Long>();
        if (reachable() && supplies) for (int i = 0; i < INPUTS; i++) {
            Lot lot = slots.unmodified(i);
            if (lot != null) out.merge(lot.item(), (long) lot.count(), Long::sum);
        }
        return out;
    }

    @Override
    public boolean take(Lot lot) {
        // All-or-nothing: the full count is verified up front, so the loop never leaves a partial
        // take.
        if (lot == null || !lot.pristine() || available(lot.item()) < lot.count()) return false;
        // Last slots first.
        int left = lot.count();
        for (int i = INPUTS - 1; i >= 0 && left > 0; i--) {
            Lot held = slots.unmodified(i);
            if (held == null || !held.item().equals(lot.item())) continue;
            int taken = Math.min(left, held.count());
            // A fully taken slot is emptied with null, and a partly taken one keeps the remainder.
            slots.set(i, taken == held.count() ? null : held.withCount(held.count() - taken));
            left -= taken;
        }
        return true;
    }

    @Override
    public void put(Lot lot) {
        if (lot == null) return;
        if (!lot.pristine() || !reachable()) {
            overflow.accept(lot); // non-pristine or unreachable: never swallowed
            return;
        }
        int left = lot.count();
        // A selling rule restocks the INPUT window first.
        if (sells) left = fill(lot.item(), left, 0, INPUTS);
        left = fill(lot.item(), left, INPUTS, SLOTS);
        if (left > 0) overflow.accept(lot.withCount(left)); // genuinely full
    }

    private int fill(String item, int count, int from, int to) {
        int limit = slots.limit(item);
        // An item with no positive stack limit is stored nowhere, so put sends all of it to
        // overflow.
        if (limit < 1) return count;
        int left = count;
        // The first pass tops up matching partial stacks before any empty slot is opened.
        for (int i = from; i < to && left > 0; i++) {
            Lot held = slots.unmodified(i);
            if (held == null || !held.item().equals(item) || held.count() >= limit) continue;
            int added = Math.min(left, limit - held.count());
            slots.set(i, held.withCount(held.count() + added));
            left -= added;
        }
        for (int i = from; i < to && left > 0; i++) {
            if (!slots.empty(i)) continue;
            // For example, 100 items with limit 64 fill two empty slots as 64 and 36.
            int added = Math.min(left, limit);
            slots.set(i, Lot.of(item, added));
            left -= added;
        }
        return left;
    }

    @Override
    public long room(String item) {
        if (item == null || !reachable()) return 0;
        int limit = slots.limit(item);
        if (limit < 1) return 0;
        long room = 0;
        // Only output slots are counted, even for a selling rule whose put also fills inputs, so
        // put can accept more than this reports. For example, with limit 64, a slot holding 40 of
        // the item plus one empty slot give 24 + 64 = 88.
        for (int i = INPUTS; i < SLOTS; i++) {
            if (slots.empty(i)) room += limit;
            else {
                Lot lot = slots.unmodified(i);
                if (lot != null && lot.item().equals(item) && lot.count() < limit)
                    room += limit - lot.count();
            }
        }
        return room;
    }
}
