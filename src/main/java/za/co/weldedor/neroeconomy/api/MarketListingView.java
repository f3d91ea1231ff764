package za.co.weldedor.neroeconomy.api;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;

/**
 * Read-only view of a market listing for other mods.
 */
public interface MarketListingView {
    UUID listingId();

    /** The listed stack's item. */
    Identifier itemId();

    /** The tags of the listed stack. */
    Set<Identifier> tags();

    /**
     * Multiply by availableQuantity as a long to avoid int overflow.
     */
    long baseUnitPrice();

    int availableQuantity();
}
