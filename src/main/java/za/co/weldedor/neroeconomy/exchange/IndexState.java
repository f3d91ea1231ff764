package za.co.weldedor.neroeconomy.exchange;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * The exchange's synthetic broad-market index: one value a newcomer can read as "how is the economy going".
 *
 * <p>Its price moves by the mean ratio of its member stocks.
 */
public final class IndexState {

    /** The one index. A constant, not a table — there is exactly one market mean. */
    public static final String ID = "neroeconomy:index";

    /** Localisation key of its name, distinct from every stock's per-id name key. */
    public static final String NAME_KEY = "stock.neroeconomy.index";

    public static final String DESCRIPTION_KEY = "stock.neroeconomy.index.description";

    /** The price the index starts from. */
    public static final long START_CENTS = 10_000L;

    /**
     * Missing fields fall back to the starting price and to day Long.MIN_VALUE, which marks the
     * index as never advanced.
     */
    static final Codec<IndexState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.optionalFieldOf("price", START_CENTS).forGetter(s -> s.price),
            Codec.LONG.optionalFieldOf("day_open", 0L).forGetter(s -> s.dayOpen),
            Codec.LONG.optionalFieldOf("day", Long.MIN_VALUE).forGetter(s -> s.day),
            Codec.LONG.listOf().optionalFieldOf("recent", List.of()).forGetter(s -> s.history.recentList()),
            Codec.LONG.listOf().optionalFieldOf("daily", List.of()).forGetter(s -> s.history.dailyList()),
            StockState.SplitRow.CODEC.optionalFieldOf("split", StockState.SplitRow.NONE).forGetter(s -> new StockState.SplitRow(s.splits, s.lastSplitDay))
    ).apply(i, IndexState::fromData));

    /** The price at which the index splits ({@code 20,000.00}). */
    public static final long SPLIT_AT_CENTS = 2_000_000L;

    long price = START_CENTS;
    long dayOpen = START_CENTS;
    /**
     * Long.MIN_VALUE means no day has been seen yet. advance and splitDue both test for it.
     */
    long day = Long.MIN_VALUE;
    int splits;
    long lastSplitDay = Long.MIN_VALUE;
    final PriceHistory history;

    IndexState() {
        history = new PriceHistory();
    }

    private IndexState(PriceHistory history) {
        this.history = history;
    }

    private static IndexState fromData(long price, long dayOpen, long day,
                                       List<Long> recent, List<Long> daily,
                                       StockState.SplitRow split) {
        IndexState state = new IndexState(new PriceHistory(recent, daily));
        // The split count is clamped to 0..15 to match the cap in splitDue. With no splits, the
        // split day is reset to the sentinel.
        state.splits = split == null ? 0 : Math.max(0, Math.min(15, split.count()));
        state.lastSplitDay = split == null || state.splits == 0 ? Long.MIN_VALUE : split.day();
        // The price is clamped to 1..100_000_000_000 cents, the same range advance enforces. A
        // non-positive day open falls back to the price.
        state.price = Math.max(PriceModel.MIN_PRICE_CENTS, Math.min(PriceModel.MAX_PRICE_CENTS, price));
        state.dayOpen = dayOpen > 0L ? Math.min(PriceModel.MAX_PRICE_CENTS, dayOpen) : state.price;
        state.day = day;
        return state;
    }

    void advance(long day, int members, double meanRatio) {
        if (day != this.day) {
            if (this.day != Long.MIN_VALUE) {
                // On a day change the previous day's closing price goes into the daily history
                // before the open is reset. The first advance has no finished day, so nothing is
                // pushed.
                history.pushDaily(price);
            }
            dayOpen = price;
            this.day = day;
        }
        // A ratio that is non-finite or non-positive, or that has no members, leaves the price
        // unchanged, though the tick is still recorded. Example: 10,000 * 1.02 = 10,200.
        if (members > 0 && Double.isFinite(meanRatio) && meanRatio > 0.0D) {
            double moved = price * meanRatio;
            if (Double.isFinite(moved)) {
                price = Math.max(PriceModel.MIN_PRICE_CENTS, Math.min(PriceModel.MAX_PRICE_CENTS, Math.round(moved)));
            }
        }
        history.pushRecent(price);
    }

    /** Whether the price is now high enough to split, at most once a day and up to 15 times. */
    boolean splitDue(long nextDay) {
        // Never before the first advance, and only when the next day differs, so at most one split
        // per day.
        return day != Long.MIN_VALUE && day != nextDay && price >= SPLIT_AT_CENTS && splits < 15;
    }

    /**
     * Divides the price, day open and history by ten and records the day of the split.
     */
    void split(long splitDay) {
        // The price rounds half up, while the day open truncates. Example: 2,000,004 becomes
        // 200,000 and 2,000,005 becomes 200,001. Both are held at a minimum of 1.
        price = Math.max(1L, Math.floorDiv(price + 5L, 10L));
        dayOpen = Math.max(1L, dayOpen / 10L);
        history.divide(10L);
        splits++;
        lastSplitDay = splitDay;
    }

    public int splits() {
        return splits;
    }

    public long lastSplitDay() {
        return lastSplitDay;
    }

    boolean untouched() {
        return day == Long.MIN_VALUE && history.recentSize() == 0;
    }

    public long price() {
        return price;
    }

    public long dayOpen() {
        return dayOpen;
    }

    public long day() {
        return day;
    }

    public PriceHistory history() {
        return history;
    }

    public int dayChangeBps() {
        return PriceModel.changeBps(dayOpen, price);
    }
}
