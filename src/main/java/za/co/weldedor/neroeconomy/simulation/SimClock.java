package za.co.weldedor.neroeconomy.simulation;

/** Pure tick ↔ economy-step conversion, independent of Minecraft types. */
public final class SimClock {
    public static final long NEVER = -1L;
    public static final int DEFAULT_STEPS_PER_TICK = 2;

    private SimClock() {}

    /**
     * Steps first..last inclusive run when count > 0. behind is the number of steps still missing
     * after this batch.
     */
    public record Batch(long first, int count, long base, long skipped, long behind) {
        public long last() { return base + count; }
        public boolean catchingUp() { return behind > 0; }
    }

    /** Zero-based step made visible by an economy clock reading. */
    public static long stepIndex(long economyMillis, long stepMillis) {
        // floorDiv rounds negative times down. A step length below 1 is treated as 1.
        return Math.floorDiv(economyMillis, Math.max(1L, stepMillis));
    }

    /** Economy time of a step, saturating at {@code Long.MAX_VALUE}. */
    public static long stepTime(long step, long stepMillis) {
        long length = Math.max(1L, stepMillis);
        // Example: step 3 at 1,000 ms is 3,000. Negative steps give negative times.
        return step > Long.MAX_VALUE / length ? Long.MAX_VALUE : step * length;
    }

    /**
     * Select the next catch-up window. A first-ever run creates no historical steps: the
     * current step becomes the baseline and nothing runs.
     */
    public static Batch next(long lastStep, long economyMillis, long stepMillis,
                             long maxCatchUp, int maxPerTick) {
        long current = stepIndex(economyMillis, stepMillis);
        // A negative cursor means the clock never ran, so no backlog is replayed.
        if (lastStep < 0) return new Batch(current, 0, current, 0L, 0L);
        long missing = current - lastStep;
        // The clock did not advance or went back, so nothing runs and the cursor stays.
        if (missing <= 0) return new Batch(lastStep + 1, 0, lastStep, 0L, 0L);
        long cap = Math.max(1L, maxCatchUp);
        // Example: last 10, current 110, cap 30, per tick 2. That skips 70, so base is 80 and
        // steps 81 and 82 run, leaving 28 behind.
        long skipped = Math.max(0L, missing - cap);
        long base = lastStep + skipped;
        int count = (int) Math.min(Math.max(1, maxPerTick), current - base);
        return new Batch(base + 1, count, base, skipped, current - base - count);
    }

    /** Map a persisted number from its prior cadence into the requested cadence. */
    public static long rebase(long lastStep, long oldStepMillis, long newStepMillis) {
        // Example: step 5 at 1,000 ms is time 5,000, which is step 2 at 2,000 ms.
        if (lastStep < 0 || oldStepMillis <= 0 || oldStepMillis == newStepMillis) return lastStep;
        return stepIndex(stepTime(lastStep, oldStepMillis), newStepMillis);
    }
}
