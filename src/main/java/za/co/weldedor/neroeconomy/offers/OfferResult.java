package za.co.weldedor.neroeconomy.offers;

import java.util.Locale;

public enum OfferResult {
    OK,
    INVALID,
    STALE_REQUEST,
    EMPTY,
    SELF,
    UNKNOWN_RECIPIENT,
    NOT_ACCEPTING,
    LIMIT_REACHED,
    NOT_HOLDING,
    UNTRADEABLE,
    OVERSIZED,
    UNKNOWN_ITEM,
    INSUFFICIENT_FUNDS,
    FUNDS_LOCKED,
    CREATIVE,
    NOT_FOUND,
    MISSING_ITEMS,
    VAULT_FULL,
    OTHER_VAULT_FULL,
    PAYOUT_BLOCKED,
    FROZEN,
    INTERNAL,
    /** The market is closed right now. */
    MARKET_CLOSED,
    /** A per-pair limit capped this offer. */
    PAIR_LIMIT;

    public boolean ok() {
        return this == OK;
    }

    /** Lang key for this result; frozen and market-closed use the shared messages. */
    public String translationKey() {
        if (this == FROZEN) {
            return "message.neroeconomy.frozen";
        }
        if (this == MARKET_CLOSED) {
            return "message.neroeconomy.market_closed";
        }
        // Every other result becomes this prefix plus its lowercase name. For example, PAIR_LIMIT
        // becomes "message.neroeconomy.offer.pair_limit". Renaming a constant changes its key.
        // Locale.ROOT keeps the lowercasing the same under any default locale.
        return "message.neroeconomy.offer." + name().toLowerCase(Locale.ROOT);
    }
}
