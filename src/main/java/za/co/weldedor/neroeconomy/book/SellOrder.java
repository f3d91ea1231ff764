package za.co.weldedor.neroeconomy.book;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.goods.Lot;

/**
 * A standing order to sell {@code lot} at {@code unitPrice}.
 *
 * @param owner whoever put the lot up and takes the proceeds
 */
public record SellOrder(UUID id, AccountId owner, Lot lot, long unitPrice, long sequence, long expiresAt, OrderSource source) {
    /**
     * Only a non-null lot is required here; its count and item are not checked.
     */
    public SellOrder {
        if (id == null || owner == null || lot == null || unitPrice < 1 || sequence < 0 || source == null) {
            throw new IllegalArgumentException("Invalid sell order");
        }
    }

    public String item() {
        return lot.item();
    }

    /** Only pristine lots can be matched. */
    public boolean matchable() {
        return lot.pristine();
    }

    /**
     * Only the lot's count changes. The id, price, sequence, expiry and source are kept.
     */
    SellOrder withCount(int count) {
        return new SellOrder(id, owner, lot.withCount(count), unitPrice, sequence, expiresAt, source);
    }
}
