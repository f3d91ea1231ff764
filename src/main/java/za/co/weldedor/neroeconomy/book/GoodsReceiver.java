package za.co.weldedor.neroeconomy.book;

import za.co.weldedor.neroeconomy.goods.Lot;

/** Where a buy order's filled goods go. */
public interface GoodsReceiver {
    /** Whether the lot can be accepted. */
    boolean canTake(Lot lot);

    /**
     * Hand over the lot. Returns false if it was not accepted.
     */
    boolean give(Lot lot);
}
