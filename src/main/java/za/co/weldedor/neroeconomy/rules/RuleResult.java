package za.co.weldedor.neroeconomy.rules;

import java.util.Locale;

/** Outcome of a rule operation. */
public enum RuleResult {
    OK,
    INVALID,
    STALE_REQUEST,
    LIMIT_REACHED,
    UNKNOWN_ITEM,
    UNKNOWN_TAG,
    UNTRADEABLE,
    UNKNOWN_BINDING,
    INSUFFICIENT_FUNDS,
    FUNDS_LOCKED,
    NOT_FOUND,
    REFUND_BLOCKED,
    /** Trading is frozen. */
    FROZEN;

    public boolean ok() {
        return this == OK;
    }

    /** Translation key for this result, shown back to the owner. */
    public String translationKey() {
        // FROZEN uses the shared frozen message, not a rule-specific key.
        if (this == FROZEN) return "message.neroeconomy.frozen";
        // Root locale keeps keys stable, e.g. LIMIT_REACHED gives
        // message.neroeconomy.rule.limit_reached.
        return "message.neroeconomy.rule." + name().toLowerCase(Locale.ROOT);
    }
}
