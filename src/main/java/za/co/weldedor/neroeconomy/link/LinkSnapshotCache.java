package za.co.weldedor.neroeconomy.link;

import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory cache of snapshot payloads, one slot per (player, section, variant).
 * Payloads are copied in and out, and the least recently used entries are evicted
 * once the capacity is exceeded.
 */
final class LinkSnapshotCache {
    static final int MAX_ENTRIES = 512;

    private record Key(UUID player, String section, String variant) {}

    private final int capacity;
    /**
     * Access order is on, so get() moves an entry to the end and iteration starts at the least
     * recently used entry.
     */
    private final Map<Key, JsonObject> entries = new LinkedHashMap<>(64, 0.75f, true);

    LinkSnapshotCache() { this(MAX_ENTRIES); }

    /**
     * The capacity is at least 1, so the entry just put is never evicted by its own put.
     */
    LinkSnapshotCache(int capacity) { this.capacity = Math.max(1, capacity); }

    synchronized void put(UUID player, String section, String variant, JsonObject snapshot) {
        // Incomplete keys or a null snapshot are ignored without error.
        if (player == null || section == null || variant == null || snapshot == null) return;
        // The stored copy is kept separate from the caller's object, and get() copies again on the
        // way out.
        entries.put(new Key(player, section, variant), snapshot.deepCopy());
        // Evicts from the front until the size is back within capacity. Replacing an existing key
        // does not grow the map, so nothing is evicted.
        Iterator<Key> eldest = entries.keySet().iterator();
        while (entries.size() > capacity && eldest.hasNext()) {
            eldest.next();
            eldest.remove();
        }
    }

    synchronized JsonObject get(UUID player, String section, String variant) {
        // In an access-ordered map, get() reorders entries, so reads must hold the lock just as
        // writes do.
        JsonObject found = entries.get(new Key(player, section, variant));
        return found == null ? null : found.deepCopy();
    }

    /** Drops all of one player's entries. */
    synchronized void forget(UUID player) {
        if (player == null) return;
        entries.keySet().removeIf(key -> key.player().equals(player));
    }

    synchronized void clear() {
        entries.clear();
    }

    synchronized int size() {
        return entries.size();
    }
}
