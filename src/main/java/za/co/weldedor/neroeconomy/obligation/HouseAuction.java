package za.co.weldedor.neroeconomy.obligation;

import java.util.UUID;

import za.co.weldedor.neroeconomy.goods.Lot;

/**
 * The plain state of one auction-house lot. Immutable; every change is a new value.
 *
 * <p>A blank {@code highestBidder} means nobody has bid.
 */
public record HouseAuction(UUID id, String house, Lot lot, long minimumBid, long highestBid,
        String highestBidder, long endsAt, boolean interplanetary, JobState state) {

    /**
     * The lot must be pristine and the house non-blank. highestBid 0 with a blank bidder is the
     * no-bid state.
     */
    public HouseAuction {
        if (id == null || house == null || house.isBlank() || lot == null || !lot.pristine()
                || minimumBid < 1L || highestBid < 0L || highestBidder == null || endsAt < 1L
                || state == null) {
            throw new IllegalArgumentException("Invalid house auction");
        }
    }

    /** The current high bidder's id, or {@code null} when nobody has bid. */
    public UUID bidderId() {
        try { return highestBidder.isBlank() ? null : UUID.fromString(highestBidder); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    public boolean open() {
        return state == JobState.OPEN;
    }

    /**
     * The end time is replaced by closesAt, which is how a late bid extends the auction. The
     * amount is not checked against minimumNextBid here, and bidder must be non-null.
     */
    HouseAuction withBid(long amount, UUID bidder, long closesAt) {
        return new HouseAuction(id, house, lot, minimumBid, amount, bidder.toString(), closesAt,
                interplanetary, state);
    }

    /**
     * Returns to the no-bid state but keeps the current end time, including any extension already
     * applied.
     */
    HouseAuction withoutBid() {
        return new HouseAuction(id, house, lot, minimumBid, 0L, "", endsAt, interplanetary, state);
    }

    /**
     * Keeps the winning bid and bidder so settlement details remain readable.
     */
    HouseAuction settled() {
        return new HouseAuction(id, house, lot, minimumBid, highestBid, highestBidder, endsAt,
                interplanetary, JobState.FULFILLED);
    }

    /**
     * Keeps highestBid nonzero while bidderId() returns null. Callers cannot rely on the amount
     * alone to mean someone bid.
     */
    HouseAuction forgetBidder() {
        return new HouseAuction(id, house, lot, minimumBid, highestBid, "", endsAt, interplanetary,
                state);
    }
}
