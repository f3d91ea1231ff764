/*
 * Keeps temporary price multipliers in a shared map keyed by a trimmed, lower-cased item id or
 * "#"-prefixed tag, each with an absolute expiry on the currency provider's clock. applyShock
 * clamps the multiplier to the configured range and replaces any shock already stored under that
 * key. Reads treat an expired entry as 1.0 even before it is removed, and activeCount,
 * purgeExpired and the listing multiplier also purge expired entries. EconomyChannels is told when
 * a shock starts and when clearShock or purge removes it.
 */
package za.co.weldedor.neroeconomy.api;

import java.time.Duration;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.sibling.EconomyChannels;

/** Temporary deterministic multipliers for item-id or item-tag keys. */
public final class MarketShocks {
    /**
     * expiresAt is an absolute time from CURRENCY_PROVIDER.now(); a shock counts only while
     * expiresAt is greater than the current time.
     */
    private record Shock(double multiplier, long expiresAt) {}

    /**
     * A concurrent map lets purge iterate while other threads put or remove shocks.
     */
    private static final Map<String, Shock> SHOCKS = new ConcurrentHashMap<>();

    private MarketShocks() {
    }

    public static void applyShock(String tagOrItem, double multiplier, Duration duration) {
        if (tagOrItem == null || tagOrItem.isBlank() || !Double.isFinite(multiplier)
                || duration == null || duration.isNegative() || duration.isZero()) {
            throw new IllegalArgumentException("Invalid market shock");
        }
        // Example: with a configured range of 0.5 to 2.0, a requested 5.0 is stored as 2.0 and 0.1
        // as 0.5.
        double capped = Math.max(EconomyConfig.MIN_PRICE_MULTIPLIER.get(),
                Math.min(EconomyConfig.MAX_PRICE_MULTIPLIER.get(), multiplier));
        long now = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        long millis;
        try {
            // A duration too large for a long of milliseconds takes the catch branch, which picks
            // a length that makes the expiry exactly Long.MAX_VALUE.
            millis = duration.toMillis();
        } catch (ArithmeticException ignored) {
            millis = Long.MAX_VALUE - now;
        }
        // Saturates instead of overflowing: with now 1000 and millis Long.MAX_VALUE, the expiry
        // becomes Long.MAX_VALUE rather than a negative time.
        long expires = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        String key = normalize(tagOrItem);
        // A second shock on the same key replaces the first, so the latest one wins and shocks on
        // one key never stack.
        SHOCKS.put(key, new Shock(capped, expires));
        EconomyChannels.shockStarted(key, capped);
    }

    /** Expires due shocks and returns the number still active. */
    public static int activeCount() {
        purge(NeroEconomyCommon.CURRENCY_PROVIDER.now());
        return SHOCKS.size();
    }

    /** True when the exact key has a shock that has not yet expired. */
    public static boolean active(String tagOrItem) {
        if (tagOrItem == null || tagOrItem.isBlank()) return false;
        Shock shock = SHOCKS.get(normalize(tagOrItem));
        // No purge happens here, so an expired entry still in the map reports false.
        return shock != null && shock.expiresAt() > NeroEconomyCommon.CURRENCY_PROVIDER.now();
    }

    /** Removes one exact shock key; returns false when it was already absent. */
    public static boolean clearShock(String tagOrItem) {
        if (tagOrItem == null || tagOrItem.isBlank()) return false;
        String key = normalize(tagOrItem);
        boolean removed = SHOCKS.remove(key) != null;
        // shockEnded fires only when an entry was actually removed.
        if (removed) EconomyChannels.shockEnded(key);
        return removed;
    }

    static double multiplier(MarketListingView listing, long now) {
        purge(now);
        // Tags are looked up as "#" plus the tag id. The item id and every tag multiply together,
        // so 1.5 on the item and 2.0 on a tag give 3.0 before the clamp.
        double result = multiplierFor(listing.itemId().toString(), now);
        for (Identifier tag : listing.tags()) result *= multiplierFor("#" + tag.toString(), now);
        return Math.max(EconomyConfig.MIN_PRICE_MULTIPLIER.get(),
                Math.min(EconomyConfig.MAX_PRICE_MULTIPLIER.get(), result));
    }

    /** A deterministic multiplier contribution for explicit keys, clamped to the configured range. */
    public static double multiplier(Collection<String> keys, long now) {
        // Returns early without purging. Expired keys still count as 1.0 through multiplierFor,
        // which also normalizes each key.
        if (keys == null || keys.isEmpty() || SHOCKS.isEmpty()) return 1.0;
        double result = 1.0;
        for (String key : keys) {
            if (key == null || key.isBlank()) continue;
            result *= multiplierFor(key, now);
        }
        return Math.max(EconomyConfig.MIN_PRICE_MULTIPLIER.get(),
                Math.min(EconomyConfig.MAX_PRICE_MULTIPLIER.get(), result));
    }

    /**
     * Empties the map without sending shockEnded for the removed keys.
     */
    public static void clear() {
        SHOCKS.clear();
    }

    /** Prunes expired map entries without returning the active count. */
    public static void purgeExpired() {
        purge(NeroEconomyCommon.CURRENCY_PROVIDER.now());
    }

    private static void purge(long now) {
        for (Map.Entry<String, Shock> entry : SHOCKS.entrySet()) {
            // The two-argument remove succeeds only if the entry still holds this exact Shock. A
            // shock replaced concurrently is therefore kept, and shockEnded fires once per
            // removal.
            if (entry.getValue().expiresAt() <= now
                    && SHOCKS.remove(entry.getKey(), entry.getValue())) {
                EconomyChannels.shockEnded(entry.getKey());
            }
        }
    }

    private static double multiplierFor(String key, long now) {
        Shock shock = SHOCKS.get(normalize(key));
        // Uses the same "expiresAt <= now means expired" rule as purge.
        return shock == null || shock.expiresAt() <= now ? 1.0 : shock.multiplier();
    }

    private static String normalize(String key) {
        return key.trim().toLowerCase(Locale.ROOT);
    }

    @Deprecated
    static void clearForTest() {
        clear();
    }
}
