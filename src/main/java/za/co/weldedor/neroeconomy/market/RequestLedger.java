/*
 * Remembers each player's request ids along with the time each was accepted. remember reports a
 * repeat within TTL_MILLIS, ten minutes, as already processed. Each player's map keeps insertion
 * order and is trimmed to the MAX_PER_PLAYER newest ids, and expire drops aged entries along with
 * players left empty. restore reinserts entries without the replay check, while of and snapshot
 * return copies.
 */
package za.co.weldedor.neroeconomy.market;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Short-lived idempotency ledger for market invocations.  Repeating a request id
 * inside the replay window is an echo, not a second invocation.
 */
public final class RequestLedger {
    public static final int MAX_PER_PLAYER = 128;
    public static final long TTL_MILLIS = 10L * 60L * 1000L;

    private final Map<UUID, LinkedHashMap<UUID, Long>> seen = new HashMap<>();

    /** @return true when the request has not been processed recently. */
    public boolean remember(UUID player, UUID request, long now) {
        // A null player or request counts as not new, so the caller treats it like an echo.
        if (player == null || request == null) return false;
        LinkedHashMap<UUID, Long> values = seen.computeIfAbsent(
                player, ignored -> new LinkedHashMap<>());
        Long prior = values.get(request);
        // The window is half-open: an id accepted at 0 is refused at 599999 and accepted again at
        // 600000.
        if (prior != null && now - prior < TTL_MILLIS) return false;
        // Removing before putting moves a re-accepted id to the end; a plain put would keep its
        // old position, and trim would evict it early.
        values.remove(request);
        values.put(request, now);
        trim(values);
        return true;
    }

    public void restore(UUID player, UUID request, long at) {
        if (player == null || request == null) return;
        LinkedHashMap<UUID, Long> values = seen.computeIfAbsent(
                player, ignored -> new LinkedHashMap<>());
        // No replay check here, and an id already present keeps its old position.
        values.put(request, at);
        trim(values);
    }

    public boolean expire(long now) {
        boolean changed = false;
        Iterator<Map.Entry<UUID, LinkedHashMap<UUID, Long>>> players = seen.entrySet().iterator();
        while (players.hasNext()) {
            LinkedHashMap<UUID, Long> values = players.next().getValue();
            // Uses the same boundary as remember, removing entries aged TTL_MILLIS or more.
            changed |= values.values().removeIf(at -> now - at >= TTL_MILLIS);
            if (values.isEmpty()) players.remove();
        }
        return changed;
    }

    public boolean forget(UUID player) {
        return player != null && seen.remove(player) != null;
    }

    public Map<UUID, Long> of(UUID player) {
        LinkedHashMap<UUID, Long> values = seen.get(player);
        return values == null ? Map.of() : new LinkedHashMap<>(values);
    }

    public Map<UUID, Map<UUID, Long>> snapshot() {
        Map<UUID, Map<UUID, Long>> copy = new LinkedHashMap<>();
        seen.forEach((player, values) -> copy.put(player, new LinkedHashMap<>(values)));
        return copy;
    }

    private static void trim(LinkedHashMap<UUID, Long> values) {
        Iterator<Map.Entry<UUID, Long>> eldest = values.entrySet().iterator();
        // Evicts in insertion order, oldest first, until MAX_PER_PLAYER ids remain; the 129th new
        // id pushes out the oldest.
        while (values.size() > MAX_PER_PLAYER && eldest.hasNext()) {
            eldest.next();
            eldest.remove();
        }
    }
}
