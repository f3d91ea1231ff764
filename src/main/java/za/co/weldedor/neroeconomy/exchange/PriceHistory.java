package za.co.weldedor.neroeconomy.exchange;

import java.util.ArrayList;
import java.util.List;

/**
 * A listing's recent closes: a short ring of samples for charting, and a longer
 * daily series for trend and reference prices.
 *
 * <p>The engine adds samples through the package operations; consumers read.
 */
public final class PriceHistory {
    /** Samples kept for charting. */
    public static final int RECENT = 144;
    /** Daily closes kept for trend and reference prices. */
    public static final int DAILY = 30;

    /** A fixed ring: {@code push} overwrites the oldest once full. */
    private static final class Ring {
        /**
         * size counts filled slots up to capacity; next is the slot the next push writes.
         */
        private final long[] values;
        private int size;
        private int next;

        Ring(int capacity) {
            this.values = new long[capacity];
        }

        void push(long value) {
            values[next] = value;
            // With capacity 144, after 150 pushes size is 144 and next is 6, slot 6 holding the
            // oldest sample.
            next = (next + 1) % values.length;
            if (size < values.length) size++;
        }

        /** Oldest first. A fresh array, since callers keep the result. */
        long[] toArray() {
            long[] out = new long[size];
            // Adding the length keeps the index non-negative: capacity 30, size 3, next 3 gives
            // start 0; size 30, next 4 gives start 4.
            int start = (next - size + values.length) % values.length;
            for (int i = 0; i < size; i++) {
                out[i] = values[(start + i) % values.length];
            }
            return out;
        }

        /** Shrinks every positive entry by {@code by}, never below 1. */
        void divide(long by) {
            for (int i = 0; i < values.length; i++) {
                // Only positive entries change and the floor of 1 keeps them positive; 5 divided
                // by 10 becomes 1, not 0. Unfilled zero slots stay 0.
                if (values[i] > 0L) values[i] = Math.max(1L, values[i] / by);
            }
        }

        List<Long> toList() {
            List<Long> out = new ArrayList<>(size);
            for (long value : toArray()) out.add(value);
            return out;
        }

        /** Replays saved samples so a restart keeps its chart and trend. */
        void load(List<Long> saved) {
            if (saved == null) return;
            // Only the newest entries that fit are replayed; 200 saved into the 144 ring start at
            // index 56. Nulls and non-positive values are skipped, and values are capped at
            // 100_000_000_000.
            int from = Math.max(0, saved.size() - values.length);
            for (int i = from; i < saved.size(); i++) {
                Long value = saved.get(i);
                if (value != null && value > 0L) push(Math.min(value, PriceModel.MAX_PRICE_CENTS));
            }
        }
    }

    private final Ring recent = new Ring(RECENT);
    private final Ring daily = new Ring(DAILY);

    public PriceHistory() {}

    /**
     * A history seeded from saved samples. Oldest first, exactly as {@link #recentList()}
     * and {@link #dailyList()} produce them, so a round trip keeps its order.
     */
    PriceHistory(List<Long> recent, List<Long> daily) {
        this.recent.load(recent);
        this.daily.load(daily);
    }

    /**
     * Shrinks both rings in place, keeping chart, trend and reference stable
     * through a split. Factors below 2 are ignored.
     */
    void divide(long by) {
        // This also keeps zero and negative factors from reaching the division.
        if (by < 2L) return;
        recent.divide(by);
        daily.divide(by);
    }

    void pushRecent(long cents) { recent.push(cents); }
    void pushDaily(long cents) { daily.push(cents); }

    /** Recent samples, oldest first. */
    public long[] recent() { return recent.toArray(); }

    /** Daily closes, oldest first. */
    public long[] daily() { return daily.toArray(); }

    public int recentSize() { return recent.size; }
    public int dailySize() { return daily.size; }

    /** Recent samples for persistence, oldest first. */
    List<Long> recentList() { return recent.toList(); }

    /** Daily closes for persistence, oldest first. */
    List<Long> dailyList() { return daily.toList(); }
}
