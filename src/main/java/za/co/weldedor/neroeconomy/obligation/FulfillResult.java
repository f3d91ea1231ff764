package za.co.weldedor.neroeconomy.obligation;

import java.util.Locale;

/**
 * Outcomes of a fulfil attempt, each with its translation key.
 */
public enum FulfillResult {
    SUCCESS,
    NOT_CLAIMED,
    NOT_AT_DESTINATION,
    MISSING_ITEMS,
    MODIFIED_ITEMS,
    ISSUER_CLAIMS_FULL,
    PAYOUT_BLOCKED,
    FROZEN,
    CREATIVE,
    MARKET_CLOSED;

    /** Translation key of the message for this outcome. */
    public String translationKey() {
        // FROZEN and MARKET_CLOSED use shared message keys outside the fulfil namespace.
        if (this == FROZEN) {
            return "message.neroeconomy.frozen";
        }
        if (this == MARKET_CLOSED) {
            return "message.neroeconomy.market_closed";
        }
        // NOT_AT_DESTINATION maps to command.neroeconomy.fulfill.not_at_destination. Renaming a
        // constant changes its key.
        return "command.neroeconomy.fulfill." + name().toLowerCase(Locale.ROOT);
    }
}
