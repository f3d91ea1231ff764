/*
 * Defines two stock kinds whose keys are lower-cased enum names, used for parsing and translation
 * keys.
 */
package za.co.weldedor.neroeconomy.api;

import java.util.Locale;

/** Stock volatility type; parse returns null for unknown keys. */
public enum StockType {
    STEADY,
    RISKY;

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "stock_type.neroeconomy." + key();
    }

    /**
     * The match is case-sensitive: "risky" parses, while "RISKY" returns null.
     */
    public static StockType parse(String key) {
        if (key == null) return null;
        for (StockType type : values()) {
            if (type.key().equals(key)) return type;
        }
        return null;
    }
}
