package za.co.weldedor.neroeconomy.book;

import za.co.weldedor.neroeconomy.goods.Lot;

/**
 * Where a sell order's goods live. The book only needs to know whether the holder still has enough
 * and how to take it, not whether that holder is a live player or a vault.
 */
public interface GoodsOrigin {
    /**
     * Only checks. take must still be prepared to fail, because the holder can change between the
     * two calls.
     */
    boolean holds(Lot lot);

    /** Remove the goods. Returns false if they are no longer there. */
    boolean take(Lot lot);

    /** Put removed goods back. */
    void restore(Lot lot);
}
