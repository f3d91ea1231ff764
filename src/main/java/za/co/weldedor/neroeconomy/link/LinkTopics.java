package za.co.weldedor.neroeconomy.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

/**
 * Deduplicated, rate-limited topic publishing. The caller passes the clock
 * and the eligibility check.
 *
 * <ul>
 *   <li>{@link #observe} fingerprints a topic. The first signature is a
 *       baseline; a changed signature queues the topic.</li>
 *   <li>{@link #mark} queues a topic directly with a detail.</li>
 *   <li>{@link #due} returns queued topics of eligible players; queued topics
 *       of players that are not eligible are dropped.</li>
 * </ul>
 */
final class LinkTopics {
    /** A topic is not published again for the same player sooner than this. */
    static final long MIN_INTERVAL_NANOS = 1_000_000_000L;
    /** How often the publisher may check a single player. */
    static final long CHECK_INTERVAL_NANOS = 1_000_000_000L;

    /** Above this many checked players, players that are not eligible are forgotten. */
    private static final int SWEEP_THRESHOLD = 256;

    /** One due echo: where it goes and what it carries. */
    record Due(UUID player, String topic, String detail) {}

    private final Map<UUID, Map<String, Long>> signatures = new HashMap<>();
    private final Map<UUID, Map<String, Long>> published = new HashMap<>();
    /** Per-player throttle clock for the publisher. */
    private final Map<UUID, Long> checked = new HashMap<>();
    /** Queued topics per player, with an optional detail. */
    private final Map<UUID, Map<String, String>> pending = new LinkedHashMap<>();

    /**
     * Record a publisher check for a player. Returns false while that player is
     * still inside {@link #CHECK_INTERVAL_NANOS} of the last recorded check.
     */
    synchronized boolean checkDue(UUID player, long now) {
        if (player == null) return false;
        Long last = checked.get(player);
        // The difference is compared, not the raw values, so a wrapping nanosecond clock still
        // works; last 5.0 s and now 5.5 s give 0.5 s, under 1 s, so false.
        if (last != null && now - last < CHECK_INTERVAL_NANOS) return false;
        // Only accepted checks move the clock, so rejected calls do not extend the wait.
        checked.put(player, now);
        return true;
    }

    /**
     * The current signature of a topic. The first signature is a baseline, not
     * news. A later signature change queues the topic without a detail.
     */
    synchronized void observe(UUID player, String topic, long signature, long now) {
        if (player == null || topic == null) return;
        // put returns the previous signature; null means this is the first observation, the
        // baseline.
        Long before = signatures.computeIfAbsent(player, p -> new HashMap<>()).put(topic, signature);
        // before is unboxed for this comparison, so signatures are compared by value, not by
        // identity.
        if (before != null && before != signature) {
            // Re-queuing a topic that is already queued keeps its original place in the queue
            // order.
            pending.computeIfAbsent(player, p -> new LinkedHashMap<>()).put(topic, null);
        }
    }

    /**
     * A trigger fired for a topic. It is queued now; a topic already queued
     * for the player keeps its place and takes the new detail.
     */
    synchronized void mark(UUID player, String topic, String detail) {
        if (player == null || topic == null) return;
        pending.computeIfAbsent(player, p -> new LinkedHashMap<>()).put(topic, detail);
    }

    /** False means there is nothing queued to sweep. */
    synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Sweep: for each eligible player, return every queued topic that was not
     * published within {@link #MIN_INTERVAL_NANOS}, leaving the rest queued.
     * Once enough players are tracked, players that are not eligible are
     * forgotten.
     */
    synchronized List<Due> due(long now, BiPredicate<UUID, Long> interested) {
        List<Due> out = new ArrayList<>();
        // Players and their topics come out in the order they were first queued.
        Iterator<Map.Entry<UUID, Map<String, String>>> players = pending.entrySet().iterator();
        while (players.hasNext()) {
            Map.Entry<UUID, Map<String, String>> entry = players.next();
            UUID player = entry.getKey();
            if (!interested.test(player, now)) {
                // Not eligible: the player's queued topics are dropped.
                players.remove();
                continue;
            }
            Map<String, Long> times = published.computeIfAbsent(player, p -> new HashMap<>());
            Iterator<Map.Entry<String, String>> topics = entry.getValue().entrySet().iterator();
            while (topics.hasNext()) {
                Map.Entry<String, String> topic = topics.next();
                Long last = times.get(topic.getKey());
                // For example, published at 10.0 s and now 10.4 s gives 0.4 s, under the 1 s
                // minimum.
                if (last != null && now - last < MIN_INTERVAL_NANOS) {
                    // Published too recently; stays queued for a later sweep.
                    continue;
                }
                topics.remove();
                times.put(topic.getKey(), now);
                out.add(new Due(player, topic.getKey(), topic.getValue()));
            }
            // Emptied players are removed so hasPending only reports real work.
            if (entry.getValue().isEmpty()) players.remove();
        }
        // Only players in checked are tested, so a player held only in the other maps is never
        // swept here.
        if (checked.size() > SWEEP_THRESHOLD) {
            List<UUID> gone = new ArrayList<>();
            // Players are collected first because forget removes them from checked, which is being
            // iterated.
            for (UUID player : checked.keySet()) if (!interested.test(player, now)) gone.add(player);
            gone.forEach(this::forget);
        }
        return out;
    }

    synchronized void forget(UUID player) {
        if (player == null) return;
        signatures.remove(player);
        published.remove(player);
        checked.remove(player);
        pending.remove(player);
    }

    synchronized void clear() { signatures.clear(); published.clear(); checked.clear(); pending.clear(); }

    /** Players anywhere in the tracker. */
    synchronized int tracked() {
        // A player can sit in any subset of the four maps, so the union is counted.
        Set<UUID> all = new HashSet<>(signatures.keySet());
        all.addAll(published.keySet());
        all.addAll(checked.keySet());
        all.addAll(pending.keySet());
        return all.size();
    }
}
