package za.co.weldedor.neroeconomy.book;

import java.util.List;
import java.util.UUID;

/**
 * What placing an order did. An order can cross immediately, so this carries the fills as well as
 * whatever was left resting.
 */
public record Placed(BookResult result, UUID orderId, int rested, List<Fill> fills, long listingFee, long escrowed, boolean toVault) {
    /**
     * Refusals carry no order id, no fills and zero amounts, so the totals below are all zero.
     */
    static Placed refused(BookResult result) {
        return new Placed(result, null, 0, List.of(), 0, 0, false);
    }

    public boolean ok() {
        return result.ok();
    }

    /**
     * Each total below is a plain sum over the fills. Unlike TradedVolume, these sums do not
     * saturate.
     */
    public int filled() {
        int total = 0;
        for (Fill fill : fills) {
            total += fill.quantity();
        }
        return total;
    }

    public long base() {
        long total = 0;
        for (Fill fill : fills) {
            total += fill.base();
        }
        return total;
    }

    /** The buyers' total debit across all fills. */
    public long buyerPaid() {
        long total = 0;
        for (Fill fill : fills) {
            total += fill.buyerPaid();
        }
        return total;
    }

    public long fees() {
        long total = 0;
        for (Fill fill : fills) {
            total += fill.fee();
        }
        return total;
    }

    public long sellerReceives() {
        long total = 0;
        for (Fill fill : fills) {
            total += fill.sellerReceives();
        }
        return total;
    }

    public long refunded() {
        long total = 0;
        for (Fill fill : fills) {
            total += fill.refund();
        }
        return total;
    }
}
