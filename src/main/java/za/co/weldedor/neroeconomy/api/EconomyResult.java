package za.co.weldedor.neroeconomy.api;

import java.util.Locale;

/**
 * Outcome of an economy operation. {@code APPLIED} and {@code DUPLICATE} are
 * the only successful outcomes.
 */
public enum EconomyResult {
    APPLIED,
    DUPLICATE,
    INVALID,
    UNKNOWN_REASON,
    UNAVAILABLE,
    FROZEN,
    RESERVE_SHORT,
    CALLER_BUDGET_SPENT,
    SIBLING_BUDGET_SPENT,
    PLAYER_CAP_REACHED,
    INSUFFICIENT_FUNDS,
    FUNDS_LOCKED,
    OVERFLOW,
    RATE_LIMITED;

    /** Applied now, or a retry of an already-applied request. */
    public boolean ok() {
        // Treat DUPLICATE as done and do not re-apply it. Every other value is a failure.
        return this == APPLIED || this == DUPLICATE;
    }

    public String translationKey() {
        // For example, RESERVE_SHORT maps to "economy_result.neroeconomy.reserve_short".
        return "economy_result.neroeconomy." + name().toLowerCase(Locale.ROOT);
    }
}
