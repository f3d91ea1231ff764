package za.co.weldedor.neroeconomy.offers;

/** What a send/accept/decline/cancel produced. */
public record OfferOutcome(
        OfferResult result,
        Offer offer,
        long recipientGot,
        long recipientPaid,
        long senderGets,
        long tax,
        boolean refundedToClaim
) {
    /**
     * A refusal carries no offer and zero amounts, so check ok() before reading offer.
     */
    static OfferOutcome refused(OfferResult result) {
        return new OfferOutcome(result, null, 0, 0, 0, 0, false);
    }

    static OfferOutcome of(Offer offer) {
        return new OfferOutcome(OfferResult.OK, offer, 0, 0, 0, 0, false);
    }

    public boolean ok() {
        return result.ok();
    }
}
