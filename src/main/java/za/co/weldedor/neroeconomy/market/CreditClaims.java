/*
 * Holds amounts owed to each player, split into buckets by TransactionType, and grows them through
 * add and drains one bucket at a time through settle. add refuses any amount that would push a
 * player's total past Long.MAX_VALUE, so total() cannot overflow, while grandTotal across players
 * saturates instead. buckets and snapshot hand out copies.
 */
package za.co.weldedor.neroeconomy.market;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import za.co.weldedor.neroeconomy.economy.TransactionType;

/** Per-player breakdown of claimed amounts by transaction reason. */
public final class CreditClaims {
    private final Map<UUID, EnumMap<TransactionType, Long>> claims = new LinkedHashMap<>();

    public long total(UUID player) {
        // A null or unknown player yields no buckets and a total of zero.
        EnumMap<TransactionType, Long> buckets = claims.get(player);
        if (buckets == null) return 0L;
        long total = 0L;
        for (long value : buckets.values()) total += value;
        return total;
    }

    public long grandTotal() {
        long total = 0L;
        for (UUID player : claims.keySet()) {
            long owed = total(player);
            // Saturating sum across players: with the total at Long.MAX_VALUE - 3 and owed 10, the
            // result stays Long.MAX_VALUE.
            total = Long.MAX_VALUE - total < owed ? Long.MAX_VALUE : total + owed;
        }
        return total;
    }

    public boolean canAccept(UUID player, long amount) {
        // Subtracting from Long.MAX_VALUE checks for headroom without overflowing; zero, negative
        // amounts and a null player are refused.
        return player != null && amount > 0L && Long.MAX_VALUE - total(player) >= amount;
    }

    public boolean add(UUID player, TransactionType reason, long amount) {
        if (reason == null || !canAccept(player, amount)) return false;
        // Long::sum cannot overflow here because canAccept already checked the player's whole
        // total.
        claims.computeIfAbsent(player, ignored -> new EnumMap<>(TransactionType.class))
                .merge(reason, amount, Long::sum);
        return true;
    }

    public Map<TransactionType, Long> buckets(UUID player) {
        EnumMap<TransactionType, Long> buckets = claims.get(player);
        // Returns a copy, or an unmodifiable empty map when the player has nothing owed.
        return buckets == null ? Map.of() : new EnumMap<>(buckets);
    }

    public long settle(UUID player, TransactionType reason) {
        EnumMap<TransactionType, Long> buckets = claims.get(player);
        if (buckets == null) return 0L;
        Long removed = buckets.remove(reason);
        // The player entry is dropped once its last bucket is settled, so no empty maps remain for
        // total, grandTotal or snapshot.
        if (buckets.isEmpty()) claims.remove(player);
        return removed == null ? 0L : removed;
    }

    public boolean forget(UUID player) {
        return player != null && claims.remove(player) != null;
    }

    public Map<UUID, Map<TransactionType, Long>> snapshot() {
        Map<UUID, Map<TransactionType, Long>> copy = new LinkedHashMap<>();
        // Each player's buckets are copied, so later changes do not reach the returned map.
        claims.forEach((player, buckets) -> copy.put(player, new EnumMap<>(buckets)));
        return copy;
    }
}
