/*
 * Outcomes of a purchase; FROZEN and MARKET_CLOSED map to shared messages, and every other value
 * maps to a purchase key from its lowercased name.
 */
package za.co.weldedor.neroeconomy.market;

import java.util.Locale;

public enum PurchaseResult {
    SUCCESS, STALE_REQUEST, NOT_FOUND, OWN_LISTING, INVALID_QUANTITY, OUT_OF_STOCK,
    PRICE_MOVED, INSUFFICIENT_FUNDS, INVENTORY_FULL, INTERNAL_ERROR, ITEM_CHANGED,
    CLAIMS_FULL, FUNDS_LOCKED, FROZEN, MARKET_CLOSED;

    public String translationKey() {
        if (this == FROZEN) return "message.neroeconomy.frozen";
        if (this == MARKET_CLOSED) return "message.neroeconomy.market_closed";
        return "gui.neroeconomy.purchase_result." + name().toLowerCase(Locale.ROOT);
    }
}
