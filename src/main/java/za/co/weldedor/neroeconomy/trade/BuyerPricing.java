package za.co.weldedor.neroeconomy.trade;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;

/**
 * Prices what a buyer is offered, so trading can adjust a listing's price
 * without knowing how that decision is reached.
 */
@FunctionalInterface
public interface BuyerPricing {

    /**
     * The unit price {@code buyer} pays for {@code item} from {@code listing};
     * {@code base} is the listing's own unit price and {@code available} its
     * available quantity.
     */
    long unitPrice(AccountId buyer, UUID listing, String item, long base, int available);

    /** The do-nothing strategy: the base price stands. */
    BuyerPricing NONE = (buyer, listing, item, base, available) -> base;
}
