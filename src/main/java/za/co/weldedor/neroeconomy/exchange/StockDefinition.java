/*
 * A validated company record: the compact constructor rejects any field outside its pattern or
 * range, then keeps its own unmodifiable copy of the link list. The public static checks it uses
 * can also be called on single values. linksItem matches an item against those links, either
 * literally or, for entries starting with '#', through a tag lookup in the given catalog.
 */
package za.co.weldedor.neroeconomy.exchange;

import java.util.List;
import java.util.regex.Pattern;

import za.co.weldedor.neroeconomy.api.StockType;
import za.co.weldedor.neroeconomy.trade.ItemCatalog;

/**
 * One tradeable company, parsed from a stock JSON file. Immutable --- it is
 * part of the live {@link StockRegistry} value. Every field is validated on
 * construction.
 */
public record StockDefinition(
        String id,
        String nameKey,
        String descriptionKey,
        String sector,
        StockType type,
        long startPrice,
        double volatility,
        double drift,
        double dividendYield,
        List<String> linked,
        boolean enabled) {
    /** Inclusive share-price range, whole credits. */
    public static final long MIN_START_PRICE = 1L;
    public static final long MAX_START_PRICE = 1_000_000L;
    /** Maximum per-day volatility, in percent. */
    public static final double MAX_VOLATILITY = 50.0;
    /** Per-week trend, in percent. */
    public static final double MIN_DRIFT = -50.0;
    public static final double MAX_DRIFT = 100.0;
    /** Maximum dividend yield, in percent. */
    public static final double MAX_DIVIDEND_YIELD = 25.0;
    public static final int MAX_LINKED = 32;
    public static final int MAX_KEY_LENGTH = 128;
    public static final int MAX_SECTOR_LENGTH = 32;

    /**
     * An id needs exactly one colon between a namespace and a path, and only the path may contain
     * '/'. Keys allow no colon, and sectors allow neither '.' nor '-'.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern SECTOR = Pattern.compile("[a-z0-9_]+");

    /**
     * Every failed check throws the same message, so it does not say which field was wrong. The
     * null test on linked comes before its size test, so size() is never called on null.
     */
    public StockDefinition {
        if (!validId(id) || !validKey(nameKey) || !validKey(descriptionKey) || !validSector(sector)
                || type == null || startPrice < MIN_START_PRICE || startPrice > MAX_START_PRICE
                || !validVolatility(volatility) || !validDrift(drift)
                || !validDividendYield(dividendYield) || linked == null || linked.size() > MAX_LINKED) {
            throw new IllegalArgumentException("stock definition");
        }
        for (String entry : linked) {
            if (!validLink(entry)) {
                throw new IllegalArgumentException("stock definition");
            }
        }
        // Reassigning the parameter stores an unmodifiable copy. A null entry never reaches
        // List.copyOf, because validLink has already refused it with IllegalArgumentException.
        linked = List.copyOf(linked);
    }

    /** The start price in cents. */
    public long startCents() {
        // Example: the largest start price, 1_000_000 credits, gives 100_000_000 cents, well below
        // PriceModel.MAX_PRICE_CENTS.
        return startPrice * PriceModel.CENTS_PER_CREDIT;
    }

    public boolean steady() {
        return type == StockType.STEADY;
    }

    /** Does this company's business create demand for {@code item}, literally or through one of its tags? */
    public boolean linksItem(String item, ItemCatalog items) {
        if (item == null) {
            return false;
        }
        for (String entry : linked) {
            // charAt(0) cannot fail, because construction refused empty entries. With a null
            // catalog, tag entries never match.
            if (entry.charAt(0) == '#') {
                if (items != null && items.inTag(item, entry.substring(1))) {
                    return true;
                }
            } else if (entry.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public static boolean validId(String id) {
        return id != null && id.length() <= MAX_KEY_LENGTH && ID.matcher(id).matches();
    }

    public static boolean validKey(String key) {
        return key != null && key.length() <= MAX_KEY_LENGTH && KEY.matcher(key).matches();
    }

    public static boolean validSector(String sector) {
        return sector != null && sector.length() <= MAX_SECTOR_LENGTH && SECTOR.matcher(sector).matches();
    }

    public static boolean validLink(String entry) {
        if (entry == null || entry.isEmpty()) {
            return false;
        }
        // Example: "#minecraft:logs" checks "minecraft:logs" against the id pattern, while a lone
        // "#" leaves an empty body, which fails it.
        String body = entry.charAt(0) == '#' ? entry.substring(1) : entry;
        return validId(body);
    }

    public static boolean validVolatility(double value) {
        // Zero volatility is refused by the strict comparison, unlike drift and dividend yield,
        // where zero is allowed.
        return Double.isFinite(value) && value > 0.0 && value <= MAX_VOLATILITY;
    }

    public static boolean validDrift(double value) {
        return Double.isFinite(value) && value >= MIN_DRIFT && value <= MAX_DRIFT;
    }

    public static boolean validDividendYield(double value) {
        return Double.isFinite(value) && value >= 0.0 && value <= MAX_DIVIDEND_YIELD;
    }
}
