package za.co.weldedor.neroeconomy.api;

import java.util.Locale;

/**
 * Economic kind of a commodity, carrying default elasticity, recovery and
 * per-account share.
 */
public enum CommodityClass {
    /** Bulk sustenance. */
    STAPLE(0.40d, 0.04d, 4),
    /** Farmable plants/materials. */
    FARMABLE(0.90d, 0.02d, 8),
    /** Manufactured goods. */
    CRAFTED(0.60d, 0.03d, 4),
    /** Rare gear/drops. */
    RARE(0.80d, 0.01d, 4);

    private final double defaultElasticity;
    private final double defaultRecovery;
    private final int accountShare;

    /**
     * Argument order is elasticity, recovery, then account share. Share is a divisor and must stay
     * above zero.
     */
    CommodityClass(double defaultElasticity, double defaultRecovery, int accountShare) {
        this.defaultElasticity = defaultElasticity;
        this.defaultRecovery = defaultRecovery;
        this.accountShare = accountShare;
    }

    public String key() {
        // Locale.ROOT keeps lowercasing independent of the server's locale. parse depends on this
        // exact form.
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "commodity_class.neroeconomy." + key();
    }

    public double defaultElasticity() {
        return defaultElasticity;
    }

    public double defaultRecovery() {
        return defaultRecovery;
    }

    /**
     * Per-account cap derived from the aggregate daily volume: the total
     * divided by this class's account share, at least 1 when the total is positive.
     */
    public long defaultAccountCap(long dailyTotal) {
        if (dailyTotal <= 0L) return 0L;
        // For example, a total of 100 with share 8 gives 12. A total of 3 with share 4 gives 0,
        // which is raised to 1. Totals of zero or less give 0.
        return Math.max(1L, dailyTotal / accountShare);
    }

    public static CommodityClass parse(String key) {
        if (key == null) return null;
        for (CommodityClass value : values()) {
            // The match is exact and case-sensitive, so "Staple" returns null.
            if (value.key().equals(key)) return value;
        }
        return null;
    }
}
