/*
 * Turns a listing's base unit price into a quote by multiplying the market-shock factor with each
 * registered modifier in id order, clamping the product to the configured range, and rounding. Two
 * further checks compare an execution price against a quoted one, either within a relative
 * tolerance or by a strict upper bound.
 */
package za.co.weldedor.neroeconomy.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.config.EconomyConfig;

/** Computes and accepts marketplace prices without mutating listing state. */
public final class PricingEngine {
    private PricingEngine() {}

    public static PriceQuote quote(MarketListingView listing, UUID buyer) {
        if (listing == null || buyer == null || listing.baseUnitPrice() < 1) {
            throw new IllegalArgumentException("Invalid listing quote");
        }
        long now = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        PriceContext context = new PriceContext(listing, buyer, now);
        // BigDecimal keeps the running product of many factors exact until the single rounding
        // step.
        BigDecimal multiplier = BigDecimal.valueOf(MarketShocks.multiplier(listing, now));
        for (Map.Entry<String, PriceModifier> entry : PriceModifierRegistry.ordered()) {
            try {
                double value = entry.getValue().multiplier(context);
                // A result that is non-finite, zero or negative is skipped, and an exception is
                // logged and skipped, so a failing modifier leaves the factor unchanged.
                if (Double.isFinite(value) && value > 0) {
                    multiplier = multiplier.multiply(BigDecimal.valueOf(value));
                }
            } catch (RuntimeException ignored) {
                NeroEconomyCommon.LOGGER.warn("[NeroEconomy] Price modifier '{}' failed; ignored.", entry.getKey());
            }
        }
        BigDecimal floor = BigDecimal.valueOf(EconomyConfig.MIN_PRICE_MULTIPLIER.get());
        BigDecimal ceiling = BigDecimal.valueOf(EconomyConfig.MAX_PRICE_MULTIPLIER.get());
        // The clamp applies to the whole product, because modifiers can push past the range that
        // the shocks alone already respected.
        if (multiplier.compareTo(floor) < 0) multiplier = floor;
        else if (multiplier.compareTo(ceiling) > 0) multiplier = ceiling;
        BigDecimal price = BigDecimal.valueOf(listing.baseUnitPrice()).multiply(multiplier);
        long value;
        try {
            // Example: base 10 times 1.25 gives 12.5, which rounds to 13. A result too large for a
            // long becomes Long.MAX_VALUE.
            value = price.setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException ignored) {
            value = Long.MAX_VALUE;
        }
        // Raises any result below 1 to 1, as PriceQuote requires; for example, base 1 times 0.4
        // rounds to 0 and is quoted as 1.
        return new PriceQuote(listing.listingId(), Math.max(1L, value), now);
    }

    public static boolean executionPriceAccepted(long quotedUnitPrice, long executionUnitPrice) {
        if (quotedUnitPrice < 1 || executionUnitPrice < 1) return false;
        // Measures relative movement in either direction. Quoted 100 and executed 105 or 95 both
        // give 0.05, accepted when the tolerance is at least 0.05.
        double movement = Math.abs((double) executionUnitPrice - quotedUnitPrice) / quotedUnitPrice;
        return movement <= EconomyConfig.EXECUTION_PRICE_TOLERANCE.get();
    }

    /** True when both prices are positive and the execution price does not exceed the quote. */
    public static boolean executionPriceWithinQuote(long quotedUnitPrice, long executionUnitPrice) {
        return quotedUnitPrice >= 1 && executionUnitPrice >= 1
                && executionUnitPrice <= quotedUnitPrice;
    }
}
