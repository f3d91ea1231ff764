package za.co.weldedor.neroeconomy.sibling;

import java.util.HashMap;
import java.util.Map;

/**
 * Edge-trigger memory: remembers which side of a threshold each scope was on, and reports
 * only the transitions. Kept in memory only.
 */
public final class ThresholdWatch {
    /**
     * Scopes kept at once. Scopes beyond the cap are simply not remembered, so no edge is
     * reported for them.
     */
    public static final int MAX_SCOPES = 4096;

    /**
     * A missing entry means the scope has not been seen yet. Entries are never evicted, only
     * forgotten or cleared.
     */
    private final Map<String, Boolean> sides = new HashMap<>();

    /**
     * Record which side of the threshold this scope is on, returning the NEW side when
     * it changed, or {@code null} when it did not. The first time a scope is seen it is
     * only remembered, never reported: there is no edge yet. Scopes past
     * {@link #MAX_SCOPES} are not remembered.
     */
    public synchronized Boolean observe(String scope, boolean above) {
        if (scope == null) return null;
        Boolean before = sides.get(scope);
        if (before == null) {
            // A scope refused here stays unknown, so every later observation of it also returns
            // null.
            if (sides.size() < MAX_SCOPES) sides.put(scope, above);
            return null;
        }
        if (before == above) return null;
        sides.put(scope, above);
        // Example: true gives null (first sight), true again gives null, then false gives FALSE.
        return above;
    }

    /** Forget one scope, so its next observation starts from scratch. */
    public synchronized void forget(String scope) {
        if (scope != null) sides.remove(scope);
    }

    /** Drop all memory. */
    public synchronized void clear() {
        sides.clear();
    }

    public synchronized int size() {
        return sides.size();
    }
}
