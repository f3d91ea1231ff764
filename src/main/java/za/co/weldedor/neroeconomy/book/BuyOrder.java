package za.co.weldedor.neroeconomy.book;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;

/**
 * A standing order to buy {@code remaining} of one {@code item} at {@code unitPrice}, with
 * {@code escrow} held for it.
 *
 * @param owner whoever placed the order
 */
public record BuyOrder(UUID id, AccountId owner, String item, int remaining, long unitPrice, long escrow, long sequence, long expiresAt, OrderSource source) {
    public BuyOrder {
        // remaining must be at least 1, so a fully filled order cannot be represented. Escrow may
        // be zero, and expiresAt is not checked.
        if (id == null || owner == null || item == null || item.isBlank() || remaining < 1 || unitPrice < 1 || escrow < 0 || sequence < 0 || source == null) {
            throw new IllegalArgumentException("Invalid buy order");
        }
    }

    /**
     * Keeps the id, price, sequence, expiry and source. A left of 0 would throw in the
     * constructor.
     */
    BuyOrder after(int left, long escrowLeft) {
        return new BuyOrder(id, owner, item, left, unitPrice, escrowLeft, sequence, expiresAt, source);
    }
}
