package za.co.weldedor.neroeconomy.obligation;

import za.co.weldedor.neroeconomy.config.EconomyConfig;

/**
 * The configured rules an auction runs under.
 *
 * <ul>
 *   <li>{@code feePercent}: the cut the house keeps from the hammer price (default 5).</li>
 *   <li>{@code minIncrementPercent}: how far above the high bid the next bid must reach (default 5).</li>
 *   <li>{@code antiSnipeMillis}: the anti-snipe window in milliseconds (default 60 000).</li>
 * </ul>
 */
public record AuctionTerms(double feePercent, int minIncrementPercent, long antiSnipeMillis) {
    public static final AuctionTerms DEFAULTS = new AuctionTerms(5.0, 5, 60_000L);

    public AuctionTerms {
        // A NaN or infinite fee is refused. Zero is accepted for every term.
        if (!Double.isFinite(feePercent) || feePercent < 0 || minIncrementPercent < 0
                || antiSnipeMillis < 0) throw new IllegalArgumentException("auction terms");
    }

    public static AuctionTerms fromConfig() {
        // Seconds become milliseconds in long arithmetic. For example, 60 s becomes 60 000 ms.
        return new AuctionTerms(EconomyConfig.AUCTION_FEE_PERCENT.get(),
                EconomyConfig.AUCTION_MIN_INCREMENT_PERCENT.get(),
                EconomyConfig.AUCTION_ANTI_SNIPE_SECONDS.get() * 1_000L);
    }
}
