package za.co.weldedor.neroeconomy.exchange;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * One player's position in ONE investment, held as FIFO purchase lots.
 *
 * <p>Each buy is its own {@link Lot} with its own <em>cost basis</em>, so selling can realise the
 * actual gain or loss — which a single averaged position cannot — and selling can respect a hold:
 * an early sell settles only the lots old enough to be released.
 */
public final class Holding {

    /** Upper bound on the units of one position. */
    public static final long MAX_UNITS = 1_000_000_000_000_000L;

    /** Buying is refused while this many lots are still inside their holding period. */
    public static final int MAX_YOUNG_LOTS = 8;

    /** One purchase: how much and what it cost, and when. */
    public record Lot(long units, long cost, long acquiredAt) {
        /**
         * A stored lot without "at" reads as bought at time zero, so any realistic current time
         * puts it past its hold.
         */
        static final Codec<Lot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("units").forGetter(Lot::units),
                Codec.LONG.fieldOf("cost").forGetter(Lot::cost),
                Codec.LONG.optionalFieldOf("at", 0L).forGetter(Lot::acquiredAt)
        ).apply(i, Lot::new));

        /**
         * Lots with no units or a negative cost are rejected, but a cost of zero is allowed, so a
         * free lot stays valid.
         */
        boolean valid() {
            return units > 0L && cost >= 0L;
        }

        /**
         * Whether this lot has been held long enough to settle. {@code holdMillis <= 0} disables
         * the hold entirely, so every lot is immediately sellable.
         */
        public boolean sellable(long now, long holdMillis) {
            // The boundary is inclusive: with a 3,600,000 ms hold, a lot bought at 1,000 becomes
            // sellable at exactly 3,601,000. A lot whose acquiredAt is later than now gives a
            // negative age and stays young.
            return holdMillis <= 0L || now - acquiredAt >= holdMillis;
        }

        /** The day this lot was bought, for dividend accrual; a purchase exactly on a day boundary
         * counts towards the day before. */
        long dividendDay() {
            // Example: acquiredAt 86_400_000 gives floorDiv(86_399_999, 86_400_000) = 0, and
            // 86_400_001 gives 1. floorDiv keeps acquiredAt 0 on day -1 instead of rounding toward
            // zero.
            return Math.floorDiv(acquiredAt - 1L, PriceModel.DAY_MILLIS);
        }
    }

    static final Codec<Holding> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("stock").forGetter(Holding::stockId),
            // Tolerant: a row without lots reads as an empty position.
            Lot.CODEC.listOf().optionalFieldOf("lots", List.of()).forGetter(Holding::lots)
    ).apply(i, Holding::fromData));

    private final String stockId;
    /**
     * Kept in purchase order, oldest first: add appends and take consumes from the front. Every
     * lot held here has units > 0 and cost >= 0.
     */
    private final List<Lot> lots = new ArrayList<>();

    public Holding(String stockId) {
        if (stockId == null || stockId.isEmpty()) {
            throw new IllegalArgumentException("holding");
        }
        this.stockId = stockId;
    }

    /** Codec reconstruction: drops unusable stored lots rather than carrying impossible accounting. */
    private static Holding fromData(String stockId, List<Lot> storedLots) {
        // The constructor would throw on an empty id, so decoding substitutes a placeholder id to
        // keep the load from failing.
        if (stockId == null || stockId.isEmpty()) {
            // The owning position is invalid; the record codec is not nullable by contract.
            return new Holding("unknown:unknown");
        }
        Holding holding = new Holding(stockId);
        for (Lot lot : storedLots) {
            if (lot != null && lot.valid()) {
                holding.lots.add(lot);
            }
        }
        return holding;
    }

    public String stockId() {
        return stockId;
    }

    public List<Lot> lots() {
        // A copy, so callers cannot change the lots behind the accounting.
        return List.copyOf(lots);
    }

    public boolean isEmpty() {
        return lots.isEmpty();
    }

    /** How many purchase lots this position holds. */
    public int lotCount() {
        return lots.size();
    }

    /** Total units held across all lots, sellable or not. */
    public long units() {
        long total = 0L;
        for (Lot lot : lots) {
            total = ExchangeMath.add(total, lot.units());
        }
        return total;
    }

    /** Total cost basis across all lots. */
    public long cost() {
        long total = 0L;
        for (Lot lot : lots) {
            total = ExchangeMath.add(total, lot.cost());
        }
        return total;
    }

    /**
     * Units that may be sold now. With a hold enabled this counts only the released lots. A hold of
     * zero or less makes every lot sellable, so this agrees with {@link #units()}.
     */
    public long sellableUnits(long now, long holdMillis) {
        long total = 0L;
        for (Lot lot : lots) {
            if (lot.sellable(now, holdMillis)) {
                total = ExchangeMath.add(total, lot.units());
            }
        }
        return total;
    }

    /** How many lots are still inside the hold. */
    public int youngLots(long now, long holdMillis) {
        int young = 0;
        for (Lot lot : lots) {
            if (!lot.sellable(now, holdMillis)) {
                young++;
            }
        }
        return young;
    }

    /**
     * The earliest instant at which one of the still-young lots comes off its hold. Zero when no
     * lot is young (including a hold of zero or less, under which every lot is sellable).
     */
    public long earliestSellAt(long now, long holdMillis) {
        long earliest = 0L;
        for (Lot lot : lots) {
            if (lot.sellable(now, holdMillis)) {
                continue;
            }
            long at = lot.acquiredAt() + holdMillis;
            if (earliest == 0L || at < earliest) {
                earliest = at;
            }
        }
        return earliest;
    }

    /**
     * Total units bought on or before {@code cutoff}, so a later top-up does not erase an older
     * eligible position.
     */
    public long unitsHeldSince(long cutoff) {
        long total = 0L;
        for (Lot lot : lots) {
            if (lot.acquiredAt() <= cutoff) {
                total = ExchangeMath.add(total, lot.units());
            }
        }
        return total;
    }

    /**
     * The cost basis that selling {@code units} would settle, WITHOUT changing anything.
     *
     * @return the basis, or {@code -1} when that many units are not yet past their hold
     */
    public long basisOf(long units, long now, long holdMillis) {
        // A zero or negative amount returns -1, and take therefore refuses it as well.
        if (units <= 0L) {
            return -1L;
        }
        long left = units;
        long basis = 0L;
        for (Lot lot : lots) {
            // Sellable lots need not be contiguous. Young lots are stepped over, so the oldest
            // released lots are settled first.
            if (!lot.sellable(now, holdMillis)) {
                continue;
            }
            long taken = Math.min(left, lot.units());
            basis += partOf(lot, taken);
            left -= taken;
            if (left == 0L) {
                return basis;
            }
        }
        return -1L;
    }

    /** The share of a lot's cost that covers {@code taken} of its units. */
    private static long partOf(Lot lot, long taken) {
        // Taking a whole lot returns its exact cost, so no rounding residue is left behind.
        // Example: a lot of 10 units costing 1,000 gives mulDiv(1,000, 3, 10) for 3 units.
        return taken >= lot.units() ? lot.cost() : ExchangeMath.mulDiv(lot.cost(), taken, lot.units(), false);
    }

    /**
     * Buys a lot at {@code cost}.
     *
     * @throws IllegalArgumentException when the lot would not describe a real purchase
     */
    public void add(long units, long cost, long now) {
        if (units <= 0L || cost < 0L) {
            throw new IllegalArgumentException("lot");
        }
        lots.add(new Lot(units, cost, now));
    }

    /**
     * Removes {@code units}, consuming OLDEST sellable lots first (FIFO) and returning the cost
     * basis they carry.
     *
     * @throws IllegalStateException when the released sellable units do not cover {@code units}
     */
    public long take(long units, long now, long holdMillis) {
        // This checks coverage before anything changes, so a failed take leaves every lot intact.
        if (basisOf(units, now, holdMillis) < 0L) {
            throw new IllegalStateException("not held");
        }
        long left = units;
        long basis = 0L;
        for (int i = 0; i < lots.size() && left > 0L; i++) {
            Lot lot = lots.get(i);
            // A lot still inside its hold is left whole.
            if (!lot.sellable(now, holdMillis)) {
                continue;
            }
            long taken = Math.min(left, lot.units());
            long part = partOf(lot, taken);
            basis += part;
            left -= taken;
            if (taken == lot.units()) {
                // Step back so the lot that moves into index i is not skipped.
                lots.remove(i--);
            } else {
                // The remainder keeps cost - part, so the settled basis plus the remaining cost
                // equals the original cost. The remainder also keeps its acquiredAt, so its hold
                // and dividend day do not change.
                lots.set(i, new Lot(lot.units() - taken, lot.cost() - part, lot.acquiredAt()));
            }
        }
        return basis;
    }

    /**
     * Discards every lot and returns the cost basis they carried. Bypasses the hold.
     */
    public long takeAll() {
        // Ignores the hold, unlike take: young lots are discarded too.
        long basis = cost();
        lots.clear();
        return basis;
    }

    /**
     * Coalesces adjacent sellable lots that are both seasoned or share a dividend day. Returns
     * whether anything merged. {@code seasonedBefore} is the acquisition cutoff at or before which
     * lots count as seasoned; a merged lot keeps the later acquisition time.
     */
    public boolean settle(long now, long holdMillis, long seasonedBefore) {
        boolean merged = false;
        for (int i = 1; i < lots.size(); i++) {
            Lot previous = lots.get(i - 1);
            Lot current = lots.get(i);
            // Young lots are never merged, so each keeps its own release time.
            if (!previous.sellable(now, holdMillis) || !current.sellable(now, holdMillis)) {
                continue;
            }
            boolean seasoned = previous.acquiredAt() <= seasonedBefore && current.acquiredAt() <= seasonedBefore;
            // A lot that is not seasoned merges only within one dividend day, so accrual per day
            // is unchanged.
            if (!seasoned && previous.dividendDay() != current.dividendDay()) {
                continue;
            }
            // Taking the later acquiredAt means a merge never makes units look older. It can make
            // unitsHeldSince drop the earlier lot's units for cutoffs between the two times.
            lots.set(i - 1, new Lot(ExchangeMath.add(previous.units(), current.units()),
                    ExchangeMath.add(previous.cost(), current.cost()),
                    Math.max(previous.acquiredAt(), current.acquiredAt())));
            lots.remove(i);
            // Compare the merged lot with its new neighbour, so runs of three or more collapse in
            // one pass.
            i--;
            merged = true;
        }
        return merged;
    }

    /**
     * Multiplies every unit count by {@code factor} while leaving each lot's COST — and so its cost
     * basis — untouched. A split changes the share count, never the stake.
     *
     * <p>The multiplication saturates at {@code Long.MAX_VALUE} rather than overflowing.
     */
    public void split(int factor) {
        // Factors below 2, including zero and negatives, are a no-op, which also avoids dividing
        // by zero below.
        if (factor < 2) {
            return;
        }
        for (int i = 0; i < lots.size(); i++) {
            Lot lot = lots.get(i);
            // The test is true exactly when units * factor would overflow. Example: factor 10 with
            // 10^18 units gives MAX_VALUE / 10 ≈ 9.22 * 10^17 < 10^18, so the count saturates.
            long units = Long.MAX_VALUE / factor < lot.units() ? Long.MAX_VALUE : lot.units() * factor;
            lots.set(i, new Lot(units, lot.cost(), lot.acquiredAt()));
        }
    }
}
