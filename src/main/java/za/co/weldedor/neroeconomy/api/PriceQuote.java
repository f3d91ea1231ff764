/*
 * Holds a per-unit price of at least 1 for one listing at a quote time, and multiplies it by a
 * quantity.
 */
package za.co.weldedor.neroeconomy.api;

import java.util.UUID;

/** A deterministic quote binding price to listing and quote time. */
public record PriceQuote(UUID listingId, long unitPrice, long quotedAt) {
    public PriceQuote {
        if (listingId == null || unitPrice < 1 || quotedAt < 0) {
            throw new IllegalArgumentException("Invalid quote");
        }
    }

    public long total(int quantity) {
        // Checks the division first so an overflowing product is rejected before the multiply. A
        // quantity below 1 also throws ArithmeticException.
        if (quantity < 1 || unitPrice > Long.MAX_VALUE / quantity) {
            throw new ArithmeticException("price overflow");
        }
        return unitPrice * quantity;
    }
}
