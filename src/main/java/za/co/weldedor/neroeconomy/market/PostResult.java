/*
 * Outcomes of posting a listing or offer; FROZEN and MARKET_CLOSED map to shared messages, and
 * every other value maps to a post key from its lowercased name.
 */
package za.co.weldedor.neroeconomy.market;

import java.util.Locale;

public enum PostResult {
    SUCCESS, INVALID, STALE_REQUEST, NOT_HOLDING, LIMIT_REACHED, UNTRADEABLE,
    OVERSIZED, UNKNOWN_ITEM, INSUFFICIENT_FUNDS, FEE_UNPAID, FUNDS_LOCKED, FROZEN,
    STORAGE_FULL, PAYOUT_BLOCKED, CREATIVE, MARKET_CLOSED;

    public String translationKey() {
        if (this == FROZEN) return "message.neroeconomy.frozen";
        if (this == MARKET_CLOSED) return "message.neroeconomy.market_closed";
        return "gui.neroeconomy.post_result." + name().toLowerCase(Locale.ROOT);
    }
}
