package za.co.weldedor.neroeconomy.network;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Per-player token-bucket rate limiter, one bucket per {@link Budget}. Refill is driven by an
 * injected nanosecond clock.
 */
public final class RateLimiter {
    private static final double NANOS_PER_SECOND = 1_000_000_000D;
    private final LongSupplier nanoClock;

    /**
     * VALUE allows six requests at once, then refills one every half second. QUERY allows ten,
     * then one every fifth of a second.
     */
    public enum Budget {
        // Burst capacity and refill rate per second.
        QUERY(10, 5), VALUE(6, 2), SIBLING(64, 16);
        private final int burst;
        private final int perSecond;
        Budget(int burst, int perSecond) { this.burst = burst; this.perSecond = perSecond; }
        public int burst() { return burst; }
        public int perSecond() { return perSecond; }
    }

    private static final class Bucket {
        private double tokens;
        private long refilledAt;
        private Bucket(double tokens, long refilledAt) { this.tokens = tokens; this.refilledAt = refilledAt; }
    }

    /**
     * Entries live until forget or clear is called for the player.
     */
    private final Map<UUID, EnumMap<Budget, Bucket>> buckets = new HashMap<>();

    public RateLimiter(LongSupplier nanoClock) {
        if (nanoClock == null) throw new IllegalArgumentException("nanoClock");
        this.nanoClock = nanoClock;
    }

    /** Consume one token when available. */
    public synchronized boolean tryAcquire(UUID player, Budget budget) {
        if (player == null || budget == null) return false;
        long now = nanoClock.getAsLong();
        // A new bucket starts full at the budget's burst.
        Bucket bucket = buckets.computeIfAbsent(player, ignored -> new EnumMap<>(Budget.class))
                .computeIfAbsent(budget, ignored -> new Bucket(budget.burst, now));
        // A clock reading earlier than the last refill counts as zero elapsed, so tokens never
        // drop on refill.
        long elapsed = Math.max(0L, now - bucket.refilledAt);
        // For VALUE, 3 tokens plus 0.75 s elapsed gives 3 + 1.5 = 4.5. The result is capped at 6.
        bucket.tokens = Math.min(budget.burst, bucket.tokens + (elapsed / NANOS_PER_SECOND) * budget.perSecond);
        bucket.refilledAt = now;
        // A refused attempt consumes nothing, but the refill time still advances because the
        // earned tokens were already credited.
        if (bucket.tokens < 1D) return false;
        bucket.tokens -= 1D;
        return true;
    }

    /** Drop all limiter state held for a player. */
    public synchronized void forget(UUID player) {
        if (player != null) buckets.remove(player);
    }

    public synchronized void clear() { buckets.clear(); }

    /** Number of players currently holding limiter state. */
    public synchronized int tracked() { return buckets.size(); }
}
