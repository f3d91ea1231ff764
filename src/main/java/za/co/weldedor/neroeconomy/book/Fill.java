package za.co.weldedor.neroeconomy.book;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;

/**
 * One execution between a sell order and a buy order. {@code adjustment} is the difference between
 * what the buyer paid and the base amount.
 *
 * @param buyerPaid the buyer's total debit
 * @param fee       the fee taken out of the seller's proceeds
 */
public record Fill(UUID sellOrder, UUID buyOrder, AccountId seller, AccountId buyer, String item, int payload, int quantity, long unitPrice, long base, long buyerPaid, long fee, long sellerReceives, long refund, boolean discountSkipped) {
    /**
     * For example, base 1000 and buyerPaid 950 gives -50. The value is negative when the buyer
     * paid less than the base.
     */
    public long adjustment() {
        return buyerPaid - base;
    }
}
