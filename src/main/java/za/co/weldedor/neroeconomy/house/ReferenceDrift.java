package za.co.weldedor.neroeconomy.house;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The pure mathematics of storefront reference pricing.
 *
 * <p>This class has no Minecraft or database types. It owns three small algorithms:
 *
 * <ul>
 *   <li>an order-independent key for an unordered buyer/seller pair;</li>
 *   <li>turning a day's counted (units, credits) pairs into day totals;</li>
 *   <li>stepping the persisted reference price toward the day's volume-weighted average
 *       traded price, with both the per-day step and the total excursion clamped — a day
 *       with no counted sales does not move the reference.</li>
 * </ul>
 */
public final class ReferenceDrift {

    /** Minimum two-sided units used as a liquidity floor, preventing a thin day from jumping. */
    public static final long MIN_LIQUIDITY_UNITS = 64L;

    /**
     * Basis points per whole: 10_000 bps is 100%.
     */
    private static final long BPS = 10_000L;

    private ReferenceDrift() {
    }

    /** Clamped bounds and the per-day step, in milli-coins. */
    public record Bounds(long dataMillis, long minMillis, long maxMillis, long stepMillis) {
        /** Clamp {@code refMillis} into the permitted band. */
        public long clamp(long refMillis) {
            return Math.max(minMillis, Math.min(maxMillis, refMillis));
        }

        /**
         * These bounds further clamped to today's excursion band: at most {@code dayBps} of the
         * data reference away from the (clamped) value the day opened at.
         */
        public Bounds today(long dayOpenMillis, int dayBps) {
            long open = clamp(dayOpenMillis);
            // Excursion in milli-coins. A 5_000 data price at 2_000 bps gives a reach of 1_000.
            // multiplyExact throws ArithmeticException rather than wrap.
            long reach = Math.multiplyExact(dataMillis, Math.max(0, dayBps)) / BPS;
            // The min keeps the subtraction from going below zero.
            long low = Math.max(minMillis, open - Math.min(open, reach));
            // This saturates instead of overflowing when open + reach would pass Long.MAX_VALUE.
            long high = Math.min(maxMillis, open > Long.MAX_VALUE - reach ? Long.MAX_VALUE : open + reach);
            return new Bounds(dataMillis, low, high, stepMillis);
        }
    }

    /** The deterministic, order-independent key of an unordered buyer/seller pair. */
    public static long pairKey(UUID first, UUID second) {
        long a = mix(first);
        long b = mix(second);
        // Ordering the two mixed halves by min/max makes pairKey(a, b) equal pairKey(b, a). The
        // same UUID twice still gives a key.
        return mix(Math.min(a, b) * 0x9e3779b97f4a7c15L + Math.max(a, b));
    }

    private static long mix(UUID id) {
        // Both UUID halves are folded in before mixing, so ids sharing one half still differ.
        long h = id.getMostSignificantBits() * 0xc2b2ae3d27d4eb4fL ^ id.getLeastSignificantBits();
        return mix(h);
    }

    private static long mix(long h) {
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }

    /**
     * The counted total {@code {units, credits}} of one day's pairs ({@code {units, credits}} each;
     * non-positive entries are ignored). Below a quorum of pairs the result is zero. Otherwise each
     * pair's credits are capped at the quorum-th largest pair's credits, its units scaled pro rata
     * (never below one), and the totals saturate at {@link Long#MAX_VALUE}.
     */
    public static long[] counted(Collection<long[]> pairs, int quorum) {
        // A quorum below 1 is treated as 1.
        int need = Math.max(1, quorum);
        List<long[]> rows = new ArrayList<>();
        if (pairs != null) {
            for (long[] pair : pairs) {
                // Null pairs and pairs with zero or negative units or credits never count toward
                // the quorum.
                if (pair != null && pair[0] > 0 && pair[1] > 0) {
                    rows.add(pair);
                }
            }
        }
        // With too few valid pairs the result is {0, 0}, which next() treats as a day that does
        // not move.
        if (rows.size() < need) {
            return new long[] {0, 0};
        }
        // Sorts by credits, largest first. Only the local list is reordered; the pair arrays are
        // not modified.
        rows.sort((a, b) -> Long.compare(b[1], a[1]));
        // With credits 900, 300, 200 and quorum 2, the cap is 300.
        long cap = rows.get(need - 1)[1];
        long units = 0;
        long value = 0;
        for (long[] pair : rows) {
            long credits = Math.min(pair[1], cap);
            // 10 units at 900 credits capped to 300 count as 10 * 300 / 900 = 3 units. BigInteger
            // keeps the product from overflowing, and the result never exceeds pair[0].
            long count = credits == pair[1]
                    ? pair[0]
                    : Math.max(1, BigInteger.valueOf(pair[0]).multiply(
                            BigInteger.valueOf(credits)).divide(
                            BigInteger.valueOf(pair[1])).longValueExact());
            units = saturated(units, count);
            value = saturated(value, credits);
        }
        return new long[] {units, value};
    }

    /**
     * Both operands are non-negative here, so overflow shows as a negative sum.
     */
    private static long saturated(long a, long b) {
        long sum = a + b;
        return sum < 0 ? Long.MAX_VALUE : sum;
    }

    /**
     * Build bounds around a reference data point, converted to milli-coins.
     *
     * @param dataReference     the data reference price in coins
     * @param stepBps           max per-day move, basis points of the data reference
     * @param minBps            floor, basis points of the data reference
     * @param maxBps            ceiling, basis points of the data reference
     */
    public static Bounds bounds(long dataReference, int stepBps, int minBps, int maxBps) {
        // A reference below 1 coin is treated as 1. Coins become milli-coins.
        long data = Math.multiplyExact(Math.max(1, dataReference), HousePricing.MILLI);
        long low = Math.max(1L, Math.multiplyExact(data, Math.max(0, minBps)) / BPS);
        long high = Math.max(low, Math.multiplyExact(data, Math.max(0, maxBps)) / BPS);
        long step = Math.max(1L, Math.multiplyExact(data, Math.max(0, stepBps)) / BPS);
        // The band always contains the data price. At 10 coins with min 5_000 bps, max 20_000 bps
        // and step 500 bps, this gives low 5_000, high 20_000 and step 500.
        return new Bounds(data, Math.min(low, data), Math.max(high, data), step);
    }

    /** The day's own two-sided item volume, with a floor to prevent wild single-unit jumps. */
    public static long liquidity(long dataReference, long dailySupply, long dailyDemand) {
        // Negative supply or demand counts as zero, and the total is never under 64 units.
        long units = Math.max(MIN_LIQUIDITY_UNITS, Math.max(0, dailySupply) + Math.max(0, dailyDemand));
        return Math.multiplyExact(Math.max(1L, dataReference), units);
    }

    /**
     * One drift step: the reference price moves from {@code refMillis} toward the volume-weighted
     * traded price, by {@code value / (value + liquidity)} of the gap, at most one step. A day with
     * no counted sales does not move.
     *
     * @param refMillis current persisted reference price (milli-coins)
     * @param quantity  the day's counted units
     * @param value     the day's counted revenue
     * @param liquidity the day's liquidity term
     */
    public static long next(long refMillis, long quantity, long value, long liquidity, Bounds bounds) {
        // Clamping first pulls an out-of-band stored value back into band, even on a day with no
        // sales.
        long reference = bounds.clamp(refMillis);
        if (quantity <= 0 || value <= 0) {
            return reference;
        }
        // VWAP in milli-coins: a value of 300 over 20 units gives 15_000.
        BigInteger vwap = BigInteger.valueOf(value)
                .multiply(BigInteger.valueOf(HousePricing.MILLI))
                .divide(BigInteger.valueOf(quantity));
        BigInteger gap = vwap.subtract(BigInteger.valueOf(reference));
        // With ref 10_000, vwap 15_000, value 300 and liquidity 640, delta is 5_000 * 300 / 940 =
        // 1_595. Division truncates toward zero, so a tiny gap can give 0.
        BigInteger delta = gap.multiply(BigInteger.valueOf(value))
                .divide(BigInteger.valueOf(value).add(BigInteger.valueOf(Math.max(1L, liquidity))));
        BigInteger step = BigInteger.valueOf(bounds.stepMillis());
        if (delta.compareTo(step) > 0) {
            delta = step;
        }
        if (delta.compareTo(step.negate()) < 0) {
            delta = step.negate();
        }
        // delta now lies within plus or minus stepMillis, so longValueExact cannot throw.
        return bounds.clamp(reference + delta.longValueExact());
    }
}
