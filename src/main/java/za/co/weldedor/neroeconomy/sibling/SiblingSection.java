/*
 * Keeps running credit totals for the current economy day, one keyed by caller mod id and one by
 * player UUID, plus caller-scoped request keys with expiry times, and serialises all three through
 * CODEC. Totals belong to the day held in the day field. Reads for a later day return zero, and
 * the next count for a later day clears both totals maps before adding. Each map is capped.
 * hasRoom and hasKeyRoom let callers check capacity before count or remember, which silently skip
 * a new row when full. Every public instance method synchronises on the section.
 */
package za.co.weldedor.neroeconomy.sibling;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;

/**
 * Per-day accounting of credits granted by other mods, per caller and per player, plus
 * remembered request keys.
 *
 * <p>New rows fail closed when the class is full, existing rows keep accounting, and
 * request-key rows are nonce rows rather than a global total.
 */
public final class SiblingSection extends EconomySection {
    /**
     * Decoding goes through fromRows, so loaded data is re-validated and re-capped rather than
     * trusted as written.
     */
    public static final Codec<SiblingSection> CODEC = codec();

    /** Hard class bounds so malformed requests cannot create unbounded maps. */
    public static final int MAX_CALLERS = 256;
    public static final int MAX_PLAYERS = 100_000;
    public static final int MAX_REQUEST_KEYS = 50_000;
    /** How long a remembered request key stays valid. */
    public static final long KEY_LIFETIME_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * Economy day that both totals maps belong to; roll only moves it forward, and fromRows sets
     * it on load.
     */
    private long day;
    /**
     * Linked maps keep insertion order, so the serialised rows come out in first-seen order.
     */
    private final Map<String, Long> callerUsed = new LinkedHashMap<>();
    private final Map<UUID, Long> playerUsed = new LinkedHashMap<>();
    /**
     * Keys are "modId/requestKey" strings built by keyOf; values are absolute expiry times on the
     * same millisecond clock as the now arguments.
     */
    private final Map<String, Long> requestKeys = new LinkedHashMap<>();

    public synchronized long callerUsed(String modId, long today) {
        // A later day reads as zero without clearing anything; an equal or earlier day returns the
        // stored total.
        return modId == null || today > day ? 0L : callerUsed.getOrDefault(modId, 0L);
    }

    public synchronized long playerUsed(UUID player, long today) {
        return player == null || today > day ? 0L : playerUsed.getOrDefault(player, 0L);
    }

    /** Whether one new effective credit can be represented under the class bounds. */
    public synchronized boolean hasRoom(String modId, UUID player, long today) {
        boolean newDay = today > day;
        // On a new day count clears the maps first, so there is always room. Otherwise an existing
        // row can always grow, and a new one needs a free slot.
        boolean callerRoom = newDay || callerUsed.containsKey(modId) || callerUsed.size() < MAX_CALLERS;
        // A null player needs no player row at all.
        boolean playerRoom = player == null || newDay || playerUsed.containsKey(player)
                || playerUsed.size() < MAX_PLAYERS;
        return callerRoom && playerRoom;
    }

    public synchronized void count(String modId, UUID player, long amount, long today) {
        if (modId == null || amount <= 0L) return;
        // Rolling before the size checks lets a new day's first credits use the emptied maps.
        roll(today);
        // count does not refuse. A new caller past the cap is simply not recorded while the player
        // total may still grow, which is why hasRoom exists.
        if (callerUsed.containsKey(modId) || callerUsed.size() < MAX_CALLERS) {
            // Totals saturate, e.g. Long.MAX_VALUE - 5 plus 10 stays at Long.MAX_VALUE instead of
            // wrapping negative.
            callerUsed.merge(modId, amount, SiblingSection::saturatingAdd);
        }
        if (player != null && (playerUsed.containsKey(player) || playerUsed.size() < MAX_PLAYERS)) {
            playerUsed.merge(player, amount, SiblingSection::saturatingAdd);
        }
        setDirty();
    }

    /** Reset the visibility windows at the shared economy-day boundary. */
    private void roll(long today) {
        // An equal or earlier day is ignored, so an out-of-order call never wipes the current
        // totals.
        if (today <= day) return;
        day = today;
        callerUsed.clear();
        playerUsed.clear();
    }

    private static String keyOf(String modId, String key) {
        return modId + "/" + key;
    }

    public synchronized boolean seen(String modId, String key, long now) {
        if (modId == null || key == null) return false;
        Long expires = requestKeys.get(keyOf(modId, key));
        // A row at or past its expiry counts as unseen even before purgeKeys removes it.
        return expires != null && expires > now;
    }

    public synchronized boolean hasKeyRoom(long now) {
        // The full O(n) purge scan only happens once the cap is reached.
        if (requestKeys.size() < MAX_REQUEST_KEYS) return true;
        purgeKeys(now);
        return requestKeys.size() < MAX_REQUEST_KEYS;
    }

    public synchronized void remember(String modId, String key, long now) {
        if (modId == null || key == null) return;
        String full = keyOf(modId, key);
        // Reusing a nonce overwrites only its own row. A new nonce is kept only while there is room.
        if (!requestKeys.containsKey(full) && !hasKeyRoom(now)) return;
        // Do not let an absurd clock/future timestamp overflow into an expired row.
        long expires = Long.MAX_VALUE - now < KEY_LIFETIME_MILLIS ? Long.MAX_VALUE : now + KEY_LIFETIME_MILLIS;
        // Example: now = Long.MAX_VALUE - 1000 leaves less than a day of headroom, so the row
        // expires at Long.MAX_VALUE.
        requestKeys.put(full, expires);
        setDirty();
    }

    public synchronized int purgeKeys(long now) {
        int dropped = 0;
        Iterator<Long> keys = requestKeys.values().iterator();
        while (keys.hasNext()) {
            // Uses <= so it drops exactly the rows that seen already treats as absent.
            if (keys.next() <= now) {
                keys.remove();
                dropped++;
            }
        }
        if (dropped > 0) setDirty();
        return dropped;
    }

    public synchronized int keyCount() {
        return requestKeys.size();
    }

    public synchronized int playerCount() {
        return playerUsed.size();
    }

    /** Remove a player's row, then run the store's erasure follow-up for that player. */
    public static void eraseFor(MinecraftServer server, UUID player) {
        if (server == null || player == null) return;
        // Only the player's totals row goes; caller totals and request keys are left as they are.
        EconomyStore.get(server).sibling().forgetPlayer(player);
        EconomyStore.afterErasure(server, player);
    }

    public synchronized void forgetPlayer(UUID player) {
        if (player != null && playerUsed.remove(player) != null) setDirty();
    }

    /** Section for the player's personal export, omitting erased/no-row state. */
    public synchronized JsonObject exportFor(UUID player) {
        JsonObject out = new JsonObject();
        Long used = player == null ? null : playerUsed.get(player);
        if (used != null) {
            // A row from an earlier day is still exported, with that older economy_day, until a
            // later count rolls the maps.
            out.addProperty("economy_day", day);
            out.addProperty("credits_from_other_mods_today", used);
        }
        return out;
    }

    @Override
    public synchronized boolean isEmpty() {
        // The day field is ignored, so a section holding only a day number counts as empty.
        return callerUsed.isEmpty() && playerUsed.isEmpty() && requestKeys.isEmpty();
    }

    private static long saturatingAdd(long left, long right) {
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    private record Count(String id, long used) {
        /**
         * A missing "used" decodes as 0, and fromRows then drops that row.
         */
        static final Codec<Count> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Count::id),
                Codec.LONG.optionalFieldOf("used", 0L).forGetter(Count::used)
        ).apply(i, Count::new));
    }

    private record Key(String key, long expires) {
        /**
         * A missing "expires" decodes as 0, which is already expired for any non-negative now and
         * goes on the next purge.
         */
        static final Codec<Key> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(Key::key),
                Codec.LONG.optionalFieldOf("expires", 0L).forGetter(Key::expires)
        ).apply(i, Key::new));
    }

    private static Codec<SiblingSection> codec() {
        return RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(s -> s.day),
                Count.CODEC.listOf().optionalFieldOf("callers", List.of()).forGetter(SiblingSection::callerRows),
                Count.CODEC.listOf().optionalFieldOf("players", List.of()).forGetter(SiblingSection::playerRows),
                Key.CODEC.listOf().optionalFieldOf("request_keys", List.of()).forGetter(SiblingSection::keyRows)
        ).apply(i, SiblingSection::fromRows));
    }

    private synchronized List<Count> callerRows() {
        List<Count> rows = new ArrayList<>();
        callerUsed.forEach((id, used) -> rows.add(new Count(id, used)));
        return rows;
    }

    private synchronized List<Count> playerRows() {
        List<Count> rows = new ArrayList<>();
        // UUIDs are written as strings and parsed back with UUID.fromString in fromRows.
        playerUsed.forEach((id, used) -> rows.add(new Count(id.toString(), used)));
        return rows;
    }

    private synchronized List<Key> keyRows() {
        List<Key> rows = new ArrayList<>();
        requestKeys.forEach((key, expires) -> rows.add(new Key(key, expires)));
        return rows;
    }

    private static SiblingSection fromRows(long day, List<Count> callers, List<Count> players, List<Key> keys) {
        SiblingSection section = new SiblingSection();
        section.day = day;
        for (Count row : callers) {
            // Malformed or oversized input cannot exceed the cap.
            if (section.callerUsed.size() >= MAX_CALLERS) break;
            // Invalid ids and non-positive totals are skipped without using a slot; for a
            // duplicate id the later row wins.
            if (SiblingRules.validModId(row.id()) && row.used() > 0) section.callerUsed.put(row.id(), row.used());
        }
        for (Count row : players) {
            if (section.playerUsed.size() >= MAX_PLAYERS) break;
            try {
                // An unparseable UUID string throws IllegalArgumentException and only that row is
                // skipped.
                if (row.used() > 0) section.playerUsed.put(UUID.fromString(row.id()), row.used());
            } catch (IllegalArgumentException ignored) {
            }
        }
        for (Key row : keys) {
            if (section.requestKeys.size() >= MAX_REQUEST_KEYS) break;
            // Splits at the first '/'; the mod part must be non-empty. Expiry values are loaded
            // unchecked.
            int slash = row.key().indexOf('/');
            if (slash > 0
                    && SiblingRules.validModId(row.key().substring(0, slash))
                    && SiblingRules.validRequestKey(row.key().substring(slash + 1))) {
                section.requestKeys.put(row.key(), row.expires());
            }
        }
        return section;
    }
}
