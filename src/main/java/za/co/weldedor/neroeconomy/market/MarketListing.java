/*
 * Immutable listing exposed as a MarketListingView. The constructor validates its fields and
 * stores a copy of the stock, from which the item id, tags and available quantity are read.
 * withStock and withActivity build new listings through the same constructor, so validation and
 * copying apply again.
 */
package za.co.weldedor.neroeconomy.market;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.api.MarketListingView;

/** Runtime-facing listing DTO. Stock is copied at construction. */
public record MarketListing(UUID listingId, UUID seller, ListingSource source, ItemStack stock,
                            long baseUnitPrice, long expiresAt, String location, boolean demo,
                            long lastActivityAt) implements MarketListingView {

    /**
     * Throws on null ids, source or location, on empty stock, or on a price or expiry below 1.
     */
    public MarketListing(UUID listingId, UUID seller, ListingSource source, ItemStack stock,
                         long baseUnitPrice, long expiresAt, String location, boolean demo,
                         long lastActivityAt) {
        if (listingId == null || seller == null || source == null || stock == null
                || stock.isEmpty() || baseUnitPrice < 1L || expiresAt < 1L || location == null) {
            throw new IllegalArgumentException("Invalid market listing");
        }
        // The listing holds its own copy, so later changes to the caller's stack do not alter it.
        stock = stock.copy();
        // A negative activity time is stored as zero rather than rejected.
        if (lastActivityAt < 0L) lastActivityAt = 0L;
        this.listingId = listingId;
        this.seller = seller;
        this.source = source;
        this.stock = stock;
        this.baseUnitPrice = baseUnitPrice;
        this.expiresAt = expiresAt;
        this.location = location;
        this.demo = demo;
        this.lastActivityAt = lastActivityAt;
    }

    @Override
    public Identifier itemId() {
        return BuiltInRegistries.ITEM.getKey(stock.getItem());
    }

    @Override
    public Set<Identifier> tags() {
        // Any RuntimeException while reading the item's tags yields an empty set instead of
        // failing the caller.
        try {
            return stock.typeHolder().tags()
                    .map(TagKey::location)
                    .collect(Collectors.toUnmodifiableSet());
        } catch (RuntimeException unbound) {
            return Set.of();
        }
    }

    @Override
    public int availableQuantity() {
        // The stack count is the quantity on offer.
        return stock.getCount();
    }

    public MarketListing withStock(ItemStack next) {
        // An empty next stack makes the constructor throw, so a sold-out listing cannot be built
        // this way.
        return new MarketListing(listingId, seller, source, next, baseUnitPrice, expiresAt,
                location, demo, lastActivityAt);
    }

    /**
     * Returns a copy with its last activity time set to {@code at}.
     */
    public MarketListing withActivity(long at) {
        // A negative time is stored as zero by the constructor.
        return new MarketListing(listingId, seller, source, stock, baseUnitPrice, expiresAt,
                location, demo, at);
    }
}
