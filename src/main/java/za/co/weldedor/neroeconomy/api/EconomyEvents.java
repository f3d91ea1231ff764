/*
 * Exposes economy events for other mods to listen to. Each on* method passes the caller's Consumer
 * to the matching EconomyEventBus field, and the records are the payloads those consumers receive.
 * Sold and Bought name their Venue, while Filled uses a buyOrder flag instead.
 */
package za.co.weldedor.neroeconomy.api;

import java.util.UUID;
import java.util.function.Consumer;

import za.co.weldedor.neroeconomy.sibling.EconomyEventBus;

/**
 * Economy events other mods can listen to.
 */
public final class EconomyEvents {
    private EconomyEvents() {}

    public enum Venue {
        BOARD, SHOP, HOUSE, AUTO_TRADER, AUCTION
    }

    public record Sold(UUID seller, String itemId, long quantity, long unitPrice,
                       Venue venue, long at) {}

    public record Bought(UUID buyer, String itemId, long quantity, long unitPrice,
                         Venue venue, long at) {}

    /**
     * buyOrder tells which side of the order the fill belongs to; unlike Sold and Bought, this
     * record has no Venue.
     */
    public record Filled(UUID owner, String itemId, long quantity, long unitPrice,
                         boolean buyOrder, long at) {}

    public record Dividends(long economyDay, long totalPaid, double factor, int stocks) {}

    public record SiblingPaid(UUID player, String modId, String reason, long amount,
                              long at) {}

    /**
     * Registration only adds to the bus, and this class offers no way to remove a listener.
     */
    public static void onSold(Consumer<Sold> listener) { EconomyEventBus.SOLD.add(listener); }
    public static void onBought(Consumer<Bought> listener) { EconomyEventBus.BOUGHT.add(listener); }
    public static void onFilled(Consumer<Filled> listener) { EconomyEventBus.FILLED.add(listener); }
    public static void onDividends(Consumer<Dividends> listener) { EconomyEventBus.DIVIDENDS.add(listener); }
    public static void onSiblingPaid(Consumer<SiblingPaid> listener) {
        EconomyEventBus.SIBLING_PAID.add(listener);
    }
}
