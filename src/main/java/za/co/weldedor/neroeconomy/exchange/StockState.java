package za.co.weldedor.neroeconomy.exchange;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * A listed stock's mutable state. {@link #price} is in whole cents; {@link #anchorMicros} and the
 * split carry are in micros, ten thousand to the cent.
 */
public final class StockState {

    /**
     * Sentinel for a day not yet set. It matches the codec default for "day".
     */
    public static final long NO_DAY = Long.MIN_VALUE;

    /** Sentinel halt clock: far below every ms timestamp, so {@code lastRun < haltedUntil} is false. */
    public static final long NEVER = -1L;

    /**
     * Only id and price are required. Every other field has a default, and fromData clamps what is
     * read.
     */
    static final Codec<StockState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(state -> state.id),
            Codec.LONG.fieldOf("price").forGetter(state -> state.price),
            Codec.LONG.optionalFieldOf("anchor", 0L).forGetter(state -> state.anchorMicros),
            Codec.LONG.optionalFieldOf("day_open", 0L).forGetter(state -> state.dayOpen),
            Codec.LONG.optionalFieldOf("day", Long.MIN_VALUE).forGetter(state -> state.day),
            Codec.LONG.optionalFieldOf("halted_until", NEVER).forGetter(state -> state.haltedUntil),
            Codec.LONG.optionalFieldOf("last_step", NEVER).forGetter(state -> state.lastStep),
            Codec.LONG.optionalFieldOf("volume_baseline", 0L).forGetter(state -> state.volumeBaseline),
            Codec.BOOL.optionalFieldOf("delisted", false).forGetter(state -> state.delisted),
            Codec.STRING.optionalFieldOf("name", "").forGetter(state -> state.nameKey),
            Codec.LONG.optionalFieldOf("start", 0L).forGetter(state -> state.startCents),
            Codec.LONG.optionalFieldOf("carry", 0L).forGetter(state -> state.carryMicros),
            Codec.LONG.listOf().optionalFieldOf("recent", List.of()).forGetter(state -> state.history.recentList()),
            Codec.LONG.listOf().optionalFieldOf("daily", List.of()).forGetter(state -> state.history.dailyList()),
            SplitRow.CODEC.optionalFieldOf("split", SplitRow.NONE)
                    .forGetter(state -> new SplitRow(state.splits, state.lastSplitDay))
    ).apply(instance, StockState::fromData));

    /** The whole-cent price at or above which a stock is due to split. */
    public static final long SPLIT_AT_CENTS = 200_000L;

    /** The divisor applied on each split. */
    public static final int SPLIT_FACTOR = 10;

    /** The most splits a stock can take. */
    static final int MAX_SPLITS = 15;

    record SplitRow(int count, long day) {

        /**
         * No splits taken and no split day.
         */
        static final SplitRow NONE = new SplitRow(0, Long.MIN_VALUE);

        static final Codec<SplitRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("count", 0).forGetter(SplitRow::count),
                Codec.LONG.optionalFieldOf("day", Long.MIN_VALUE).forGetter(SplitRow::day)
        ).apply(instance, SplitRow::new));
    }

    final String id;
    long anchorMicros;
    long price;
    long dayOpen;
    long day = NO_DAY;
    long haltedUntil = NEVER;
    long lastStep = NEVER;
    long volumeBaseline;

    boolean delisted;
    String nameKey = "";
    long startCents;
    /** The sub-cent remainder in micros, added back at the next split. */
    long carryMicros;
    int splits;
    long lastSplitDay = Long.MIN_VALUE;

    final PriceHistory history;

    private StockState(String id, PriceHistory history) {
        this.id = id;
        this.history = history;
    }

    static StockState listed(StockDefinition definition) {
        StockState state = new StockState(definition.id(), new PriceHistory());
        state.price = definition.startCents();
        state.dayOpen = state.price;
        // Micros are ten thousand to the cent, so 250 cents gives 2,500,000 micros.
        state.anchorMicros = state.price * PriceModel.MICROS_PER_CENT;
        state.nameKey = definition.nameKey();
        state.startCents = state.price;
        return state;
    }

    private static StockState fromData(String id, long price, long anchor, long dayOpen, long day,
                                       long haltedUntil, long lastStep, long volumeBaseline,
                                       boolean delisted, String nameKey, long startCents, long carry,
                                       List<Long> recent, List<Long> daily, SplitRow split) {
        StockState state = new StockState(id, new PriceHistory(recent, daily));
        state.price = clampPrice(price);
        // A non-positive day open falls back to the price.
        state.dayOpen = dayOpen > 0 ? clampPrice(dayOpen) : state.price;
        // An oversized anchor is capped; a missing one is derived from the price.
        state.anchorMicros = anchor > 0 ? Math.min(anchor, PriceModel.MAX_ANCHOR_MICROS) : state.price * PriceModel.MICROS_PER_CENT;
        state.day = day;
        // Anything below NEVER is raised to NEVER.
        state.haltedUntil = Math.max(NEVER, haltedUntil);
        state.lastStep = Math.max(NEVER, lastStep);
        state.volumeBaseline = Math.max(0L, Math.min(volumeBaseline, PriceModel.MAX_VOLUME_CENTS));
        state.delisted = delisted;
        state.nameKey = nameKey == null ? "" : nameKey;
        state.startCents = startCents > 0 ? clampPrice(startCents) : state.price;
        // A carry beyond half a cent is dropped.
        state.carryMicros = Math.abs(carry) <= 5_000L ? carry : 0L;
        // Clamped to the range 0 to MAX_SPLITS.
        state.splits = split == null ? 0 : Math.max(0, Math.min(MAX_SPLITS, split.count()));
        // A split day without any splits is ignored.
        state.lastSplitDay = split == null || state.splits == 0 ? Long.MIN_VALUE : split.day();
        return state;
    }

    private static long clampPrice(long cents) {
        // Between one cent and the stored price ceiling.
        return Math.max(PriceModel.MIN_PRICE_CENTS, Math.min(PriceModel.MAX_PRICE_CENTS, cents));
    }

    public String id() {
        return id;
    }

    public long price() {
        return price;
    }

    public long anchorMicros() {
        return anchorMicros;
    }

    public long dayOpen() {
        return dayOpen;
    }

    public long day() {
        return day;
    }

    public long haltedUntil() {
        return haltedUntil;
    }

    public long lastStep() {
        return lastStep;
    }

    public long volumeBaseline() {
        return volumeBaseline;
    }

    public boolean delisted() {
        return delisted;
    }

    public String nameKey() {
        return nameKey;
    }

    public long startCents() {
        return startCents;
    }

    public PriceHistory history() {
        return history;
    }

    public boolean halted(long lastRun) {
        // The comparison is strict: at exactly haltedUntil the stock is no longer halted.
        return lastRun < haltedUntil;
    }

    public int dayChangeBps() {
        return PriceModel.changeBps(dayOpen, price);
    }

    public int splits() {
        return splits;
    }

    public long lastSplitDay() {
        return lastSplitDay;
    }

    /** True for a listing that still trades, has reached the split price and has splits left. */
    boolean splitDue() {
        // Splits begin at 200,000 cents and stop after MAX_SPLITS.
        return !delisted && price >= SPLIT_AT_CENTS && splits < MAX_SPLITS;
    }

    /**
     * The given start price divided once for every split taken so far, never below one cent.
     * Recomputed rather than accumulated.
     */
    long splitAdjusted(long startCentsOfDefinition) {
        // For example, 1,000,000 with two splits gives 10,000. 5 with one split gives 0, which is
        // raised to 1.
        long adjusted = startCentsOfDefinition;
        for (int i = 0; i < splits; i++) {
            adjusted /= SPLIT_FACTOR;
        }
        return Math.max(1L, adjusted);
    }

    /** Divides the state in place. The anchor, day open, start price and history follow. */
    void split(long day) {
        // Divide in micros so the sub-cent carry goes through the split.
        long micros = (price * PriceModel.MICROS_PER_CENT + carryMicros) / SPLIT_FACTOR;

        // Adding 5,000 before dividing rounds to the nearest cent.
        price = Math.max(1L, Math.floorDiv(micros + 5_000L, PriceModel.MICROS_PER_CENT));
        long shortfall = micros - price * PriceModel.MICROS_PER_CENT;
        // Rounding keeps the shortfall within ±5,000 unless the one-cent floor lifted the price.
        // In that case the shortfall is dropped.
        carryMicros = Math.abs(shortfall) <= 5_000L ? shortfall : 0L;

        // These values have no carry, so their remainder is lost. Each is kept at least 1.
        anchorMicros = Math.max(1L, anchorMicros / SPLIT_FACTOR);
        dayOpen = Math.max(1L, dayOpen / SPLIT_FACTOR);
        startCents = Math.max(1L, startCents / SPLIT_FACTOR);
        history.divide(SPLIT_FACTOR);

        // The count is raised after dividing, so splitAdjusted matches the new state.
        splits++;
        lastSplitDay = day;
    }
}
