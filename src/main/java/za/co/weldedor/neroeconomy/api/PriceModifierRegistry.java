/*
 * Stores price modifiers keyed by mod id in a TreeMap, so ordered() returns an immutable snapshot
 * sorted by id. Registering the same id again replaces its modifier, and every method synchronizes
 * on the class.
 */
package za.co.weldedor.neroeconomy.api;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Deterministic price modifiers, ordered by provider id. */
public final class PriceModifierRegistry {
    private static final Map<String, PriceModifier> MODIFIERS = new TreeMap<>();

    private PriceModifierRegistry() {
    }

    public static synchronized void register(String modId, PriceModifier modifier) {
        // Ids must be non-empty and use only lower-case letters, digits, underscore, dot or
        // hyphen.
        if (modId == null || !modId.matches("[a-z0-9_.-]+") || modifier == null) {
            throw new IllegalArgumentException("Invalid price modifier registration");
        }
        MODIFIERS.put(modId, modifier);
    }

    static synchronized List<Map.Entry<String, PriceModifier>> ordered() {
        return List.copyOf(MODIFIERS.entrySet());
    }

    static synchronized void clearForTest() {
        MODIFIERS.clear();
    }
}
