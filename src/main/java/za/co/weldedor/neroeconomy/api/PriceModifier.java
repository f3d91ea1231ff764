package za.co.weldedor.neroeconomy.api;

/** A positive, finite per-unit multiplier. */
@FunctionalInterface
public interface PriceModifier {
    /**
     * PricingEngine ignores results that are non-finite, zero or negative, and also ignores thrown
     * runtime exceptions.
     */
    double multiplier(PriceContext context);
}
