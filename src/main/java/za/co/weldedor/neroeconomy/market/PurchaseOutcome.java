/*
 * Settlement detail of a purchase; a refusal zeroes every amount and clears both flags.
 */
package za.co.weldedor.neroeconomy.market;

/** Settlement detail of a purchase. */
public record PurchaseOutcome(PurchaseResult result, long paid, long baseTotal,
                              long fee, long sellerReceives, boolean discountSkipped,
                              boolean toVault) {
    static PurchaseOutcome refused(PurchaseResult result) {
        return new PurchaseOutcome(result, 0L, 0L, 0L, 0L, false, false);
    }

    public boolean success() {
        return result == PurchaseResult.SUCCESS;
    }

    public long adjustment() {
        // Paid minus base total, for example 105 paid on a base of 100 gives 5; it is negative
        // when less than the base was paid.
        return paid - baseTotal;
    }
}
