package za.co.weldedor.neroeconomy.book;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;

/** The view a crossing has of server-owned orders. */
public interface HouseOrders {
    /**
     * How many of quantity a server-owned order may still take from this counterparty today.
     */
    int allowance(UUID orderId, AccountId counterparty, int quantity, long now);

    void filled(Fill fill, long at);
}
