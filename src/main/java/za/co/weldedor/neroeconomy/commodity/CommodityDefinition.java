package za.co.weldedor.neroeconomy.commodity;

import java.util.regex.Pattern;

import za.co.weldedor.neroeconomy.api.CommodityClass;

/**
 * One bank-stocked commodity, as set by data.
 *
 * @param key        an item id, or {@code #namespace:path} for a tag
 * @param file       the data file that set it (provenance for error messages)
 * @param perAccountDailyBuy  the most of one item a single account may buy in one
 *                            day. Always {@code ≤ npcDailySupply}.
 * @param perAccountDailySell the most of one item a single account may sell in one
 *                            day. Always {@code ≤ npcDailyDemand}.
 */
public record CommodityDefinition(
        String key,
        String file,
        long referencePrice,
        long npcDailySupply,
        long npcDailyDemand,
        long perAccountDailyBuy,
        long perAccountDailySell,
        double elasticity,
        double recovery,
        int spreadBps,
        CommodityClass commodityClass,
        String house,
        String sector,
        boolean required,
        boolean enabled) {

    /** The cheapest priced good. */
    public static final long MIN_REFERENCE_PRICE = 1L;
    /** The most any one good may cost. */
    public static final long MAX_REFERENCE_PRICE = 1_000_000L;
    /** The most units of one good the bank may be set to trade in a single day. */
    public static final long MAX_DAILY_UNITS = 1_000_000L;
    /** The largest allowed elasticity. */
    public static final double MAX_ELASTICITY = 4.0;
    /** The narrowest allowed spread, in basis points: 200 is a 2% spread. */
    public static final int MIN_SPREAD_BPS = 200;
    /** The widest allowed spread, in basis points. */
    public static final int MAX_SPREAD_BPS = 7500;
    /** Ten thousand basis points equal one whole. */
    public static final int BPS = 10_000;

    /** The house a commodity belongs to when it names none. */
    public static final String DEFAULT_HOUSE = "general";
    /** The longest identifier this core reads, namespace and path both. */
    public static final int MAX_ID_LENGTH = 128;
    /** The longest house name read. */
    public static final int MAX_HOUSE_LENGTH = 64;
    /** The longest merchant sector. */
    public static final int MAX_SECTOR_LENGTH = 32;
    /** The path prefix of a data file gated on a mod being loaded. */
    public static final String COMPAT_PREFIX = "compat/";
    /** The file a commodity set purely by code is attributed to in reports and listings. */
    public static final String DIRECT_FILE = "neroeconomy:direct";

    /**
     * Exactly one colon, because neither class admits ':', and only the path may hold '/'. So
     * "minecraft:iron_ingot" passes, while "iron_ingot" and "a:b:c" do not.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    private static final Pattern HOUSE = Pattern.compile("[a-z0-9_.-]+");
    /**
     * This is narrower than HOUSE, with no '.' or '-'. The '+' makes an empty sector fail here;
     * the constructor lets an empty sector through separately, as no sector at all.
     */
    private static final Pattern SECTOR = Pattern.compile("[a-z0-9_]+");
    /** A mod id, as read from a compat file path. */
    private static final Pattern MOD_ID = Pattern.compile("[a-z0-9_.-]+");

    /**
     * Validate at birth. The parser checks before constructing from a file, but a
     * record can also be built directly, and the market divides by these values.
     */
    public CommodityDefinition {
        // The per-account caps are tied to that side's daily pool, so a cap may never exceed the
        // supply or demand it draws from. Zero is allowed for both the cap and the pool.
        if (!validKey(key) || !validId(file)
                || referencePrice < MIN_REFERENCE_PRICE || referencePrice > MAX_REFERENCE_PRICE
                || !validUnits(npcDailySupply) || !validUnits(npcDailyDemand)
                || perAccountDailyBuy < 0 || perAccountDailyBuy > npcDailySupply
                || perAccountDailySell < 0 || perAccountDailySell > npcDailyDemand
                || !validElasticity(elasticity) || !validRecovery(recovery)
                || !validSpreadBps(spreadBps) || commodityClass == null
                || !validHouse(house)
                || sector == null || (!sector.isEmpty() && !validSector(sector))) {
            throw new IllegalArgumentException("commodity definition");
        }
    }

    /**
     * A commodity declared purely in code. The per-account caps, elasticity and
     * recovery are the class's defaults; the house is the default one, the sector
     * empty, and the commodity required and enabled.
     */
    public static CommodityDefinition of(
            String key,
            long referencePrice,
            long npcDailySupply,
            long npcDailyDemand,
            int spreadBps,
            CommodityClass commodityClass) {
        // This goes through the validating constructor, so a bad key, price or spread throws
        // IllegalArgumentException here rather than yielding a refusal keyword.
        return new CommodityDefinition(
                key, DIRECT_FILE, referencePrice, npcDailySupply, npcDailyDemand,
                commodityClass.defaultAccountCap(npcDailySupply),
                commodityClass.defaultAccountCap(npcDailyDemand),
                commodityClass.defaultElasticity(), commodityClass.defaultRecovery(),
                spreadBps, commodityClass,
                DEFAULT_HOUSE, "", true, true);
    }

    /** True when {@code key} names a tag rather than an item. */
    public boolean tag() {
        // Index 0 always exists here, because the constructor refuses an empty key.
        return key.charAt(0) == '#';
    }

    /** The identifier the key resolves through: the item, or the tag with its {@code #} removed. */
    public String target() {
        return tag() ? key.substring(1) : key;
    }

    /**
     * The mod this compatibility commodity is gated on, read from its file. Null for
     * any commodity not in a {@code compat/<modid>/} file.
     */
    public String compatMod() {
        return compatMod(file);
    }

    /** The mod a {@code compat/<modid>/} file id is gated on, or null. */
    public static String compatMod(String file) {
        if (file == null) {
            return null;
        }
        int colon = file.indexOf(':');
        // A file id without a colon is read as a bare path. Example:
        // "neroeconomy:compat/create/ores" gives "create", and so does "compat/create".
        String path = colon < 0 ? file : file.substring(colon + 1);
        if (!path.startsWith(COMPAT_PREFIX)) {
            return null;
        }
        String rest = path.substring(COMPAT_PREFIX.length());
        int slash = rest.indexOf('/');
        String mod = slash < 0 ? rest : rest.substring(0, slash);
        // An empty or malformed segment, as in "compat//x", yields null, so the registry treats
        // that file as not gated on any mod.
        return MOD_ID.matcher(mod).matches() ? mod : null;
    }

    /** The bank's ask for one unit at the reference price. */
    public long ask() {
        return askAt(referencePrice, spreadBps);
    }

    /** The bank's bid for one unit at the reference price. */
    public long bid() {
        return bidAt(referencePrice, spreadBps);
    }

    /**
     * The ask at any price, rounding up, and at least one unit above the price.
     * Prices below the minimum are raised to it first.
     */
    public static long askAt(long price, int spreadBps) {
        if (price < MIN_REFERENCE_PRICE) {
            price = MIN_REFERENCE_PRICE;
        }
        // multiplyExact throws ArithmeticException on overflow rather than wrapping. Example:
        // price 100 with spread 1000 gives ceil(1,100,000 / 10,000) = 110.
        long ask = Math.ceilDiv(Math.multiplyExact(price, (long) BPS + spreadBps), BPS);
        // This keeps the ask above the price for any spread passed in, zero or below included.
        // Example: price 1 with spread 200 gives ceil(1.02) = 2.
        return Math.max(ask, price + 1L);
    }

    /**
     * The bid at any price, rounding down. {@code floor(ref * ((BPS - spread) / BPS))},
     * kept below the price and never negative.
     */
    public static long bidAt(long price, int spreadBps) {
        if (price < MIN_REFERENCE_PRICE) {
            return 0L;
        }
        // Example: price 10 with spread 200 gives floor(9.8) = 9, and price 1 gives floor(0.98) =
        // 0.
        long bid = Math.floorDiv(Math.multiplyExact(price, (long) BPS - spreadBps), BPS);
        // The min keeps the bid under the price for a spread of zero or below, and the max stops a
        // spread above BPS from making it negative.
        return Math.max(0L, Math.min(bid, price - 1L));
    }

    /** True when the bank sells this, for anyone, by itself. */
    public boolean npcSells() {
        // Both limits must be open: a supply with a per-account cap of zero sells to no one.
        return npcDailySupply > 0 && perAccountDailyBuy > 0;
    }

    /**
     * True when the bank buys this, for anyone, by itself. It buys at {@link #bid()}.
     * Closed when either daily limit is 0 or when the bid is below 1.
     */
    public boolean npcBuys() {
        // Rounding alone can close buying. Price 1 bids 0 at every allowed spread, so such a good
        // is never bought.
        return npcDailyDemand > 0 && perAccountDailySell > 0 && bid() >= 1L;
    }

    /** True when {@code id} reads as an item id this core accepts. */
    public static boolean validId(String id) {
        return id != null && id.length() <= MAX_ID_LENGTH && ID.matcher(id).matches();
    }

    /** True when {@code key} reads as an item id or a {@code #tag}. */
    public static boolean validKey(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        return validId(key.charAt(0) == '#' ? key.substring(1) : key);
    }

    /** True when {@code units} is a stock level the market can divide by safely. */
    public static boolean validUnits(long units) {
        // Zero means the bank does not trade that side at all.
        return units >= 0 && units <= MAX_DAILY_UNITS;
    }

    /** True when {@code value} is a usable elasticity. */
    public static boolean validElasticity(double value) {
        return Double.isFinite(value) && value >= 0D && value <= MAX_ELASTICITY;
    }

    /** True when {@code value} is a usable recovery rate: above zero, at most one. */
    public static boolean validRecovery(double value) {
        return Double.isFinite(value) && value > 0D && value <= 1D;
    }

    /** True when {@code bps} is a usable spread. */
    public static boolean validSpreadBps(int bps) {
        return bps >= MIN_SPREAD_BPS && bps <= MAX_SPREAD_BPS;
    }

    /** True when {@code house} reads as a house name this core accepts. */
    public static boolean validHouse(String house) {
        return house != null && house.length() <= MAX_HOUSE_LENGTH && HOUSE.matcher(house).matches();
    }

    /** True when {@code sector} reads as a merchant sector this core accepts. */
    public static boolean validSector(String sector) {
        return sector != null && sector.length() <= MAX_SECTOR_LENGTH
                && SECTOR.matcher(sector).matches();
    }
}
