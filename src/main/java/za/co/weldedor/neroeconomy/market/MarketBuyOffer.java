package za.co.weldedor.neroeconomy.market;

import java.util.UUID;

import net.minecraft.resources.Identifier;

/** An offer to buy an item at a unit price, backed by escrowed funds. */
public record MarketBuyOffer(UUID offerId, UUID buyer, Identifier itemId, int remaining,
                             long unitPrice, long escrow, long expiresAt, boolean demo) {
    /**
     * Shorter form for non-demo offers, with demo set to false.
     */
    public MarketBuyOffer(UUID offerId, UUID buyer, Identifier itemId, int remaining,
                          long unitPrice, long escrow, long expiresAt) {
        this(offerId, buyer, itemId, remaining, unitPrice, escrow, expiresAt, false);
    }
}
