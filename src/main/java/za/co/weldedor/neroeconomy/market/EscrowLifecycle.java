/*
 * Computes bid escrow. create is quantity times unit price, and overflow throws
 * ArithmeticException. fill subtracts a fill's cost and refuses one larger than the escrow: escrow
 * 500 filled with 3 at 100 leaves 200, and 6 at 100 throws. expire clamps the escrow at zero.
 */
package za.co.weldedor.neroeconomy.market;

/** Small pure helpers for bid escrow movements. */
public final class EscrowLifecycle {
    private EscrowLifecycle() {
    }

    public static long create(int quantity, long unitPrice) {
        if (quantity < 1 || unitPrice < 1L) {
            throw new IllegalArgumentException("positive escrow values required");
        }
        return Math.multiplyExact(quantity, unitPrice);
    }

    public static long fill(long escrow, int quantity, long unitPrice) {
        long paid = create(quantity, unitPrice);
        if (paid > escrow) throw new IllegalArgumentException("fill exceeds escrow");
        return escrow - paid;
    }

    public static long expire(long escrow) {
        return Math.max(0L, escrow);
    }
}
