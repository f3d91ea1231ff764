package za.co.weldedor.neroeconomy.link;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import za.co.weldedor.neroeconomy.network.RateLimiter;

/**
 * Per-player, per-action pacing for economy actions on the link.
 *
 * Each action gets its own {@link RateLimiter}, fed a clock slowed by {@link #SLOWDOWN}, so the
 * value budget refills that many times more slowly than on the net layer. Hammering one action
 * cannot starve the rest.
 */
final class LinkActionLimits {

    /** Factor by which each action's limiter clock runs slower than real time. */
    static final long SLOWDOWN = 10L;

    private final LongSupplier nanoClock;
    private final Map<String, RateLimiter> limiters = new HashMap<>();

    LinkActionLimits(LongSupplier nanoClock) {
        this.nanoClock = nanoClock;
    }

    /**
     * Tries to spend one token for this player on this action. Returns false, without blocking, when
     * they are out, or when the player or action is missing.
     */
    synchronized boolean tryAcquire(UUID player, String action) {
        if (player == null || action == null) {
            return false;
        }
        // One limiter per action, shared by all players, each keeping per-player buckets. Dividing
        // the clock by SLOWDOWN means 10 s of real time reads as 1 s, so a budget refills ten
        // times more slowly.
        return limiters.computeIfAbsent(action,
                id -> new RateLimiter(() -> nanoClock.getAsLong() / SLOWDOWN)).tryAcquire(player, RateLimiter.Budget.VALUE);
    }

    /** Drops a player's buckets. */
    synchronized void forget(UUID player) {
        // Every action's limiter stays; only this player's buckets inside them are dropped.
        limiters.values().forEach(limiter -> limiter.forget(player));
    }

    /** Drops every bucket. */
    synchronized void clear() {
        limiters.clear();
    }
}
