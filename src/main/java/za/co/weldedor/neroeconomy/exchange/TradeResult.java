package za.co.weldedor.neroeconomy.exchange;

import java.util.Locale;

/** Every way an order can be refused, and {@link #OK} meaning it went through. */
public enum TradeResult {
    /**
     * The only success value. ok() tests identity against it.
     */
    OK,
    INVALID,
    STALE_REQUEST,
    FROZEN,
    EXCHANGE_OFF,
    TOO_FAST,
    UNKNOWN_STOCK,
    DELISTED,
    HALTED,
    INSUFFICIENT_FUNDS,
    TOO_SMALL,
    POSITION_LIMIT,
    PORTFOLIO_LIMIT,
    SETTLING,
    PRICE_MOVED,
    NOTHING_HELD,
    NOT_ENOUGH_UNITS,
    HOLDING_PERIOD,
    GAIN_REDUCED,
    GAIN_CHANGED,
    BONDS_SOLD_OUT,
    BOND_LIMIT,
    BOND_NOT_FOUND,
    EXCHANGE_FULL,
    PRACTICE_RESET_USED,
    NOT_COMPLETED,
    MARKET_CLOSED,
    FUNDS_LOCKED;

    public boolean ok() {
        return this == OK;
    }

    /** The translation key of the message for this result. */
    public String translationKey() {
        // FROZEN and MARKET_CLOSED use keys outside the invest namespace. All other keys come from
        // the constant name, so renaming a constant changes its key. Locale.ROOT keeps the
        // lowercasing stable in every locale.
        if (this == FROZEN) {
            return "message.neroeconomy.frozen";
        }
        if (this == MARKET_CLOSED) {
            return "message.neroeconomy.market_closed";
        }
        return "message.neroeconomy.invest." + name().toLowerCase(Locale.ROOT);
    }
}
