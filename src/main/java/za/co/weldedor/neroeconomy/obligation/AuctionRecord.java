package za.co.weldedor.neroeconomy.obligation;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * Plain value of one auction lot. The lot stack is copied on construction.
 *
 * <p>{@code minimumBid} is the opening floor; {@code highestBid} and {@code highestBidder} move
 * together (a blank bidder means no bid yet).
 */
public record AuctionRecord(UUID id, UUID seller, ItemStack lot, long minimumBid, long highestBid,
        String highestBidder, long endsAt, boolean interplanetary, JobState state) {

    /**
     * highestBid may be 0, meaning no bid, but minimumBid must be at least 1 and the lot must hold
     * items.
     */
    public AuctionRecord {
        if (id == null || seller == null || lot == null || lot.isEmpty() || minimumBid < 1L
                || highestBid < 0L || highestBidder == null || endsAt < 1L || state == null) {
            throw new IllegalArgumentException("Invalid auction");
        }
        // Copying keeps later changes to the caller's stack out of the record.
        lot = lot.copy();
    }

    /** The current high bidder's id, or {@code null} when nobody has bid. */
    public UUID bidderId() {
        // A malformed bidder string reads as nobody rather than throwing.
        try { return highestBidder.isBlank() ? null : UUID.fromString(highestBidder); }
        catch (IllegalArgumentException ignored) { return null; }
    }
}
