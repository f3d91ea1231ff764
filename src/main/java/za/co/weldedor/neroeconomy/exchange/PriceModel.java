package za.co.weldedor.neroeconomy.exchange;

import za.co.weldedor.neroeconomy.simulation.SimClock;
import za.co.weldedor.neroeconomy.simulation.SimRandom;

/**
 * The pure price mathematics of the exchange (Gaussian sampling, integer
 * arithmetic, the per-step model), kept free of Minecraft types so it can be
 * read and verified on its own.
 *
 * <p>Price targets are tracked in <em>micro-cents</em>
 * ({@value #MICROS_PER_CENT} per cent) with a carried remainder, so the stored
 * cent price follows the continuous model without compounding rounding error.</p>
 */
public final class PriceModel {
    /** Cents per credit. */
    public static final long CENTS_PER_CREDIT = 100L;

    /** Micro-cents per cent, for the carried-remainder price accounting. */
    public static final long MICROS_PER_CENT = 10_000L;

    /** Milliseconds per in-game day. */
    public static final long DAY_MILLIS = 86_400_000L;

    /** Milliseconds per week: drift is specified per week, whatever the step length. */
    public static final long WEEK_MILLIS = 604_800_000L;

    /** Hard bounds on any stored price so it remains representable and never overflows a long. */
    public static final long MIN_PRICE_CENTS = 1L;

    /** The top of the representable price range, in cents (one billion credits per unit). */
    public static final long MAX_PRICE_CENTS = 100_000_000_000L;

    /** Ceiling that keeps the unbounded log-price anchor comfortably inside a long number of micro-cents. */
    public static final long MAX_ANCHOR_MICROS = 1_000_000_000_000_000L;

    /** Ceiling on one aggregated per-step trade volume, in cents (guards volume*100 against overflow). */
    public static final long MAX_VOLUME_CENTS = 100_000_000_000_000L;

    private static final long BASELINE_DIVISOR = 8L;
    private static final long BPS = 10_000L;

    private PriceModel() {
    }

    /** Standard normal sample (Box-Muller transform) drawn from the deterministic source. */
    public static double gaussian(SimRandom random) {
        // Taking 1.0 minus the draw maps a draw in [0, 1) onto (0, 1], so log(u) stays finite.
        double u = 1.0 - random.nextDouble();
        double v = random.nextDouble();
        return StrictMath.sqrt(-2.0 * StrictMath.log(u)) * StrictMath.cos(2.0 * StrictMath.PI * v);
    }

    /** The in-game day a step belongs to; days are flat 24 hours from the epoch. */
    public static long dayOf(long step, long stepMillis) {
        // The step's timestamp is floor-divided, so the day boundary is exact and a negative time
        // falls on the earlier day.
        return Math.floorDiv(SimClock.stepTime(step, stepMillis), DAY_MILLIS);
    }

    /** Drift per step in log space, from a percentage specified per week. */
    public static double driftPerStep(double driftPercentPerWeek, long stepMillis) {
        // Drift is converted to log growth, so compounding a week of steps gives exactly the
        // weekly percentage. For example, 10% per week with one-day steps is log1p(0.10) / 7,
        // about 0.01362 per step.
        return StrictMath.log1p(driftPercentPerWeek / 100.0) * (stepMillis / (double) WEEK_MILLIS);
    }

    /** Per-step volatility: the per-day rate scaled by the square root of the step's share of the day. */
    public static double volatilityPerStep(double volatilityPercentPerDay, long stepMillis) {
        // Volatility scales with the square root of time. For example, 2% per day with one-hour
        // steps is 0.02 * sqrt(1/24), about 0.00408.
        return (volatilityPercentPerDay / 100.0) * StrictMath.sqrt(stepMillis / (double) DAY_MILLIS);
    }

    /** The price floor for a listing whose start price was {@code startCents}, rounded up, clamped into the legal price range. */
    public static long floorCents(long startCents, int floorBps) {
        // Adding BPS - 1 rounds the share up: a start of 1001 cents at 2500 bps gives 251. A
        // negative start counts as zero and is then raised to MIN_PRICE_CENTS.
        long share = (Math.max(0L, startCents) * floorBps + BPS - 1) / BPS;
        return Math.max(MIN_PRICE_CENTS, Math.min(MAX_PRICE_CENTS, share));
    }

    /** The whole-basis-point change from {@code from} to {@code now}, clamped into int range. */
    public static int changeBps(long from, long now) {
        if (from <= 0) {
            return 0;
        }
        // Integer division truncates toward zero. For example, 300 -> 301 gives 33 bps.
        long bps = ((now - from) * BPS) / from;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, bps));
    }

    /**
     * Move one listing forward to {@code step}, in place. The anchor grows by the
     * drift and the log distance from it mean-reverts, with volatility, volume and
     * shock terms added. The resulting target is limited by the per-step and
     * per-day bands and the price floor; reaching the day limit can halt trading
     * for a number of steps.
     */
    public static void advance(StockDefinition definition, StockState state,
            ExchangeSettings settings, long step, long stepMillis, double z, long volume, double shock) {
        // The day rolls and the anchor drifts even while halted, so the day band and the anchor
        // keep pace with the clock.
        rollDay(state, dayOf(step, stepMillis));
        // The pre-drift anchor is kept because x is measured from it and next is applied to the
        // grown anchor, so drift enters exactly once per step.
        long anchorBefore = state.anchorMicros;
        state.anchorMicros = grow(anchorBefore, driftPerStep(definition.drift(), stepMillis));
        double v = volumeSignal(state, volume, settings);
        // A halted step leaves price and carry unchanged but still records a history point.
        if (step <= state.haltedUntil) {
            state.history.pushRecent(state.price);
            state.lastStep = step;
            return;
        }
        // The exact model price is the cent price plus the carried micro-cent remainder.
        long priceMicros = state.price * MICROS_PER_CENT + state.carryMicros;
        double x = StrictMath.log(priceMicros / (double) anchorBefore);
        // A non-finite shock becomes 1.0, whose log is zero, so it adds no shock term.
        double clampedShock = Double.isFinite(shock) ? Math.max(settings.minShock(), Math.min(settings.maxShock(), shock)) : 1.0;
        double next = x * (1.0 - settings.reversion())
                + volatilityPerStep(definition.volatility(), stepMillis) * (Double.isFinite(z) ? z : 0.0)
                + StrictMath.log1p(settings.volumeNudgeCap() * v)
                + settings.shockGain() * StrictMath.log(clampedShock);
        double raw = state.anchorMicros * StrictMath.exp(next);
        // A non-finite result keeps the current exact price.
        long targetMicros = Double.isFinite(raw)
                ? Math.max(MICROS_PER_CENT, Math.min(MAX_ANCHOR_MICROS, Math.round(raw)))
                : priceMicros;
        // This rounds half up to whole cents: 12_345_000 micro-cents (1234.5 cents) gives 1235.
        long target = Math.floorDiv(targetMicros + MICROS_PER_CENT / 2, MICROS_PER_CENT);

        // Each band is at least one cent, so a low price can still move. For example, 50 cents at
        // 100 bps computes 0, which is raised to 1.
        long stepBand = Math.max(1, state.price * settings.stepLimitBps(definition.type()) / BPS);
        long dayBand = Math.max(1, state.dayOpen * settings.dayLimitBps(definition.type()) / BPS);
        long stepLow = state.price - stepBand;
        long stepHigh = state.price + stepBand;
        long dayLow = state.dayOpen - dayBand;
        long dayHigh = state.dayOpen + dayBand;
        long low = Math.max(stepLow, dayLow);
        long high = Math.min(stepHigh, dayHigh);
        long limited;
        boolean atDayLimit;
        if (low > high) {
            // The step band and the day band do not overlap: move one full step
            // band back toward the day band.
            limited = state.price > dayHigh ? stepLow : stepHigh;
            atDayLimit = false;
        } else {
            limited = Math.max(low, Math.min(high, target));
            // Only a price pinned at an edge of the day band counts toward a halt.
            atDayLimit = limited >= dayHigh || limited <= dayLow;
        }

        long floor = floorCents(state.splitAdjusted(definition.startCents()), settings.floorBps());
        // The floor is applied after the bands, so it can lift the price past the band limits.
        state.price = Math.max(floor, Math.min(MAX_PRICE_CENTS, limited));
        // The remainder is carried only when the stored price is the unclamped target, so it stays
        // within half a cent either way. Clamped steps discard it.
        state.carryMicros = (state.price == target) ? (targetMicros - target * MICROS_PER_CENT) : 0L;
        // A halt starts only when the day band itself set the price, not the floor or the maximum
        // price.
        if (atDayLimit && state.price == limited && settings.haltSteps() > 0) {
            state.haltedUntil = step + settings.haltSteps();
        }
        state.history.pushRecent(state.price);
        state.lastStep = step;
    }

    /**
     * A day of Long.MIN_VALUE means no day has been seen yet, so no daily close is recorded. On a
     * real roll, the last price of the old day is both that day's close and the new day's open.
     */
    static void rollDay(StockState state, long day) {
        if (day == state.day) {
            return;
        }
        if (state.day != Long.MIN_VALUE) {
            state.history.pushDaily(state.price);
        }
        state.dayOpen = state.price;
        state.day = day;
    }

    private static long grow(long anchorMicros, double mu) {
        double grown = anchorMicros * StrictMath.exp(mu);
        if (!Double.isFinite(grown)) {
            return anchorMicros;
        }
        // The anchor is kept within [1, MAX_ANCHOR_MICROS]. A non-finite growth leaves it
        // unchanged.
        return Math.max(1L, Math.min(MAX_ANCHOR_MICROS, Math.round(grown)));
    }

    /**
     * The relative volume signal in [-1, 1]. The step's volume (in cents) is
     * compared with an exponential baseline that moves one eighth of the way per
     * step (never less than one cent while it differs), and the difference is
     * scaled by the configured volume scale.
     */
    private static double volumeSignal(StockState state, long volume, ExchangeSettings settings) {
        // Volume is clamped to [0, MAX_VOLUME_CENTS / 100] before multiplying by 100, so the
        // product never exceeds MAX_VOLUME_CENTS.
        long counted = Math.max(0, Math.min(volume, MAX_VOLUME_CENTS / CENTS_PER_CREDIT)) * CENTS_PER_CREDIT;
        long difference = counted - state.volumeBaseline;
        long move = difference / BASELINE_DIVISOR;
        // Without this nudge, differences below eight would never move the baseline. For example,
        // a difference of 5 would give 5 / 8 = 0.
        if (move == 0 && difference != 0) {
            move = difference > 0 ? 1 : -1;
        }
        state.volumeBaseline += move;
        if (settings.volumeScale() <= 0 || difference == 0) {
            return 0.0;
        }
        // The signal uses the difference measured before the baseline moved. For example, a
        // difference of 50_000 with a scale of 1000 gives 0.5.
        double scale = settings.volumeScale() * 100.0;
        return Math.max(-1.0, Math.min(1.0, difference / scale));
    }
}
