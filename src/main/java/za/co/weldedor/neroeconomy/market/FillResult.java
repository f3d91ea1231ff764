/*
 * Outcomes of a market fill; FROZEN and MARKET_CLOSED map to shared messages, and every other
 * value maps to a fill key from its lowercased name.
 */
package za.co.weldedor.neroeconomy.market;

import java.util.Locale;

public enum FillResult {
    SUCCESS, INVALID, STALE_REQUEST, NOT_FOUND, OWN_OFFER, WRONG_ITEM, NOT_ENOUGH,
    MODIFIED_ITEM, UNTRADEABLE, CLAIMS_FULL, PAYOUT_BLOCKED, FROZEN, CREATIVE, MARKET_CLOSED;

    public String translationKey() {
        if (this == FROZEN) return "message.neroeconomy.frozen";
        if (this == MARKET_CLOSED) return "message.neroeconomy.market_closed";
        return "gui.neroeconomy.fill_result." + name().toLowerCase(Locale.ROOT);
    }
}
