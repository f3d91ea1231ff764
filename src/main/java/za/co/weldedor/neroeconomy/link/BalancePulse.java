package za.co.weldedor.neroeconomy.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Coalesces balance-change signals into at most one published event per player per second.
 *
 * <p>Only players who have said they are watching are tracked; a change for anyone else is
 * dropped at once. Every change for a watching player is folded into a single publish within
 * its window.
 *
 * <p>Trailing edge on purpose: a change made just after a publish is folded until the window
 * expires, then published.
 *
 * <p>State is synchronised rather than concurrent; {@link #hasPending()} is the one unlocked
 * reader, a single volatile read.
 */
final class BalancePulse {

    /** The spacing floor between two publishes about one balance: one second, in nanoseconds. */
    static final long MIN_INTERVAL_NANOS = 1_000_000_000L;

    /** How long a player stays interested after last saying so: two minutes, in nanoseconds. */
    static final long INTEREST_WINDOW_NANOS = 120_000_000_000L;

    /** At this many entries, marking interest first sweeps out lapsed interest. */
    private static final int SWEEP_THRESHOLD = 256;

    /** Who is listening, and when they last said so. */
    private final Map<UUID, Long> interest = new HashMap<>();
    /** When each player was last published about, for the spacing floor. */
    private final Map<UUID, Long> published = new HashMap<>();
    /**
     * A set, so repeated changes for one player fold into a single entry; insertion order means
     * due() returns players in the order they were first signalled.
     */
    private final Set<UUID> pending = new LinkedHashSet<>();
    /**
     * Mirrors !pending.isEmpty(); every change to pending resets it under the lock, so the
     * unlocked hasPending() read stays in step.
     */
    private volatile boolean anyPending;

    /** Marks a player as watching as of {@code now}. */
    synchronized void interested(UUID player, long now) {
        if (player == null) {
            return;
        }
        // Lapsed entries are swept only once the map reaches the threshold. The player is put
        // afterwards, so they are never swept here. If every entry is still fresh, the map can
        // grow past the threshold.
        if (interest.size() >= SWEEP_THRESHOLD) {
            interest.values().removeIf(at -> now - at >= INTEREST_WINDOW_NANOS);
        }
        interest.put(player, now);
    }

    /** Records that a balance moved; ignored unless the player is watching. */
    synchronized void changed(UUID player, long now) {
        // A change for a non-watcher is dropped, not kept for later; interest marked afterwards
        // does not bring it back.
        if (player == null || !interestedAt(player, now)) {
            return;
        }
        pending.add(player);
        anyPending = true;
    }

    /** Cheap check for the tick: skip touching the lock when nothing is folded. */
    boolean hasPending() {
        return anyPending;
    }

    /** Players now due a publish; clears them, and anyone whose interest has lapsed, from pending. */
    synchronized List<UUID> due(long now) {
        List<UUID> out = new ArrayList<>();
        Iterator<UUID> iterator = pending.iterator();
        while (iterator.hasNext()) {
            UUID player = iterator.next();
            if (!interestedAt(player, now)) {
                // Nobody is watching this balance any more; publishing would buy nothing.
                iterator.remove();
                continue;
            }
            Long last = published.get(player);
            // Held back, not dropped: the player stays pending and is checked again on the next
            // call. Example: published at 0 s, changed at 0.4 s; due at 0.5 s skips them, and due
            // at 1.0 s publishes.
            if (last != null && now - last < MIN_INTERVAL_NANOS) {
                continue;
            }
            iterator.remove();
            published.put(player, now);
            out.add(player);
        }
        anyPending = !pending.isEmpty();
        // Sweeping only when nothing is pending leaves spacing times in place for players still
        // waiting.
        if (!anyPending) {
            // Spacing memory older than one interval can no longer affect any publish.
            published.values().removeIf(at -> now - at >= MIN_INTERVAL_NANOS);
        }
        return out;
    }

    /** Players whose interest has not lapsed. */
    synchronized List<UUID> interestedNow(long now) {
        List<UUID> out = new ArrayList<>();
        interest.forEach((player, at) -> {
            // Exactly two minutes after the last mark counts as lapsed, the same boundary that
            // interestedAt uses.
            if (now - at < INTEREST_WINDOW_NANOS) {
                out.add(player);
            }
        });
        return out;
    }

    /** Whether this player is watching; when false, a change for them is ignored. */
    synchronized boolean isInterested(UUID player, long now) {
        return player != null && interestedAt(player, now);
    }

    private boolean interestedAt(UUID player, long now) {
        Long at = interest.get(player);
        return at != null && now - at < INTEREST_WINDOW_NANOS;
    }

    /** Drops everything held for a player who left, so storage never outlives their presence. */
    synchronized void forget(UUID player) {
        if (player == null) {
            return;
        }
        interest.remove(player);
        published.remove(player);
        pending.remove(player);
        anyPending = !pending.isEmpty();
    }

    /** Drops everything. */
    synchronized void clear() {
        interest.clear();
        published.clear();
        pending.clear();
        anyPending = false;
    }

    /** Players currently carrying any state. */
    synchronized int tracked() {
        // A union, so a player held in several collections counts once.
        Set<UUID> all = new LinkedHashSet<>(interest.keySet());
        all.addAll(published.keySet());
        all.addAll(pending);
        return all.size();
    }
}
