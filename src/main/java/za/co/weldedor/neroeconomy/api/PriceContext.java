package za.co.weldedor.neroeconomy.api;

import java.util.UUID;

/** Immutable context supplied to price modifiers for one quote. */
public record PriceContext(MarketListingView listing, UUID buyer, long quotedAt) {
    /**
     * A buyer is always required, and quote times must not be negative.
     */
    public PriceContext {
        if (listing == null || buyer == null || quotedAt < 0) {
            throw new IllegalArgumentException("Invalid price context");
        }
    }
}
