package za.co.weldedor.neroeconomy.book;

import java.util.Locale;

/**
 * Why an order change happened or was refused. One vocabulary shared by every surface that places,
 * fills or cancels orders.
 */
public enum BookResult {
    OK,
    /** Bad arguments. */
    INVALID,
    /** The same request was submitted again. */
    STALE_REQUEST,
    /** The player already has the maximum number of live orders. */
    LIMIT_REACHED,
    /** The seller does not hold what they want to sell. */
    NOT_HOLDING,
    /** Not an item the economy trades. */
    UNKNOWN_ITEM,
    /** Marked un-resellable. */
    UNTRADEABLE,
    /** The stack is not tradeable for a reason other than being marked un-resellable. */
    OVERSIZED,
    /** The player cannot cover the cost. */
    INSUFFICIENT_FUNDS,
    /** The funds are not available. */
    FUNDS_LOCKED,
    /** The listing fee cannot be covered. */
    FEE_UNPAID,
    /** The goods have nowhere to go. */
    STORAGE_FULL,
    NOT_FOUND,
    /** Traders do not fill their own orders. */
    OWN_ORDER,
    OUT_OF_STOCK,
    /** The order's price changed before the request arrived. */
    PRICE_MOVED,
    /** The stack has been modified and is not a plain commodity. */
    MODIFIED_ITEM,
    /** The held stack is not the item the order wants. */
    WRONG_ITEM,
    /** The hand does not hold enough for the quantity given. */
    NOT_ENOUGH,
    /** The player's payouts are blocked. */
    PAYOUT_BLOCKED,
    /** The player's game mode does not allow trading goods. */
    CREATIVE,
    /** The whole economy is frozen. */
    FROZEN,
    /** An internal failure. */
    INTERNAL,
    /** The player's daily allowance for this item is used up. */
    DAILY_LIMIT,
    /** The market is closed. */
    MARKET_CLOSED;

    public boolean ok() {
        return this == OK;
    }

    /** The message id a surface shows for this result. */
    public String translationKey() {
        // FROZEN and MARKET_CLOSED use keys outside the order namespace. Every other constant maps
        // to "message.neroeconomy.order." plus its lower-cased name, for example NOT_FOUND gives
        // message.neroeconomy.order.not_found. Renaming a constant therefore changes its key.
        if (this == FROZEN) {
            return "message.neroeconomy.frozen";
        }
        if (this == MARKET_CLOSED) {
            return "message.neroeconomy.market_closed";
        }
        // Locale.ROOT keeps the key the same whatever the server's default locale is.
        return "message.neroeconomy.order." + name().toLowerCase(Locale.ROOT);
    }
}
