package za.co.weldedor.neroeconomy.book;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;

/** The view a crossing has of server-owned orders. */
public interface HouseOrders {
    /**
     * How many of quantity a server-owned order may still take at this unit price.
     */
    int allowance(UUID orderId, AccountId owner, int quantity, long unitPrice);

    void filled(Fill fill, long at);
}
