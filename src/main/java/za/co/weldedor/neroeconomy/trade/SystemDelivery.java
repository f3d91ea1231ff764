package za.co.weldedor.neroeconomy.trade;

import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.goods.Lot;

/**
 * Receives goods for a {@linkplain SystemAccountId system} account.
 */
public interface SystemDelivery {

    /** Whether this handler claims {@code account}. */
    boolean handles(SystemAccountId account);

    /** Receive a lot for the given account. */
    void deliver(SystemAccountId account, Lot lot);
}
