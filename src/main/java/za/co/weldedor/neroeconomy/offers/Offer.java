package za.co.weldedor.neroeconomy.offers;

import java.util.List;
import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.goods.Lot;

/** A proposed trade waiting in one player's in-tray. */
public record Offer(
        UUID id,
        AccountId sender,
        AccountId recipient,
        List<Lot> lots,
        long credits,
        // These live as one optional item request (both fields set) or none (both empty).
        String askItem,
        int askCount,
        long askCredits,
        long createdAt,
        long expiresAt
) {
    /**
     * Rejects negative amounts and a half-set item ask. A positive askCount needs a non-empty
     * askItem, and a zero askCount needs an empty one.
     */
    public Offer {
        if (id == null || sender == null || recipient == null || lots == null
                || credits < 0 || askItem == null || askCount < 0 || askCredits < 0
                || (askCount > 0) == askItem.isEmpty()) {
            throw new IllegalArgumentException("Invalid offer");
        }
        // The copy is unmodifiable, so a caller's list can't change the offer later. List.copyOf
        // also throws on a null lot.
        lots = List.copyOf(lots);
    }

    public boolean asksItems() {
        return askCount > 0;
    }

    /** Total items across all offered lots. */
    public long itemCount() {
        long total = 0;
        for (Lot lot : lots) {
            total += lot.count();
        }
        return total;
    }
}
