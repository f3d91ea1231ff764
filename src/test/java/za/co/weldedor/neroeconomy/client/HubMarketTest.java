/*
 * Drives the market tab at a trading terminal against real sell orders. open has Bob list 4
 * diamonds at 7 and 5 emeralds at 3 from his hotbar slots, gives Alice 10 emeralds and opens the
 * hub. One test searches, quotes and buys diamonds. The other lists from Alice's hand and places a
 * buy order. Buying, listing and placing each need a quote and two presses.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's market tab at a trading terminal: search, quote and buy, sell from the hand, and want (a buy order). */
class HubMarketTest extends ServerTest {
    /** Bob lists 4 diamonds at 7 and 5 emeralds at 3; Alice, holding 10 emeralds, opens the market. */
    private void open() throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4", "Bob");
        server.run("give Bob diamond 4", "give Bob emerald 5", "hold Bob 1", "as Bob /eco order sell 7 4",
                "hold Bob 2", "as Bob /eco order sell 3 5", "hold Alice neroeconomy:trading_terminal",
                "place Alice 1 64 1", "give Alice emerald 10", "use Alice 1 64 1", "tick");
        // Bob's replies to his orders are read and discarded, so later checks start from nothing.
        server.said("Bob");
    }

    @Test
    void searchNarrowsTheListAndAQuotedBuyTakesTwoPresses() throws Exception {
        open();
        // Before any search, both listed items show.
        assertTrue(Client.screen(server).contains("\"Emerald\""));
        // The search goes out once the box has not changed for 8 ticks.
        server.run("type Search diam", "tick 8");
        String market = Client.screen(server);
        assertTrue(market.contains("\"Diamond\"") && !market.contains("\"Emerald\""), market);
        server.run("press Diamond", "type Qty 2", "press Quote");
        // 2 diamonds at 7 each make 14, and the fee of 1 is shown beside that total.
        assertTrue(Client.screen(server).contains("\"Total 14 for 2 at 7 each (fee 1), to ...\""));
        // After the first buy press, the console's inventory line holds no diamond, so that press
        // only armed the purchase.
        server.run("press Buy at the quoted", "inv Alice");
        assertFalse(server.text("console").contains("diamond"));
        server.run("press Buy at the quoted", "inv Alice");
        assertEquals(List.of("Bought 2 Diamond for 14 credits."), server.said("Alice"));
        assertTrue(server.text("console").contains("2 minecraft:diamond"));
        // Bob's listing drops from 4 to 2 in stock.
        assertTrue(Client.screen(server).contains("\"Player, 2 in stock\""));
    }

    @Test
    void sellListsTheHeldStackAndWantPlacesABuyOrder() throws Exception {
        open();
        // Lists 5 emeralds at 9 each after a quote, with two List presses.
        server.run("press Sell", "type Qty 5", "type Price 9", "press Quote", "press List", "press List");
        assertTrue(server.said("Alice").get(0).startsWith("Listed 5 Emerald at 9 each (market fee 2%), order "));
        // The want form names the item by its id, and the quote shows its display name.
        server.run("press Want", "type Item minecraft:iron_ingot", "type Qty 3", "type Price 4", "press Quote");
        assertTrue(Client.screen(server).contains("\"Item: Iron Ingot\""));
        server.run("press Place", "press Place", "as Alice /eco order mine");
        String orders = server.text("Alice");
        // 3 ingots at 4 each hold 3 x 4 = 12 credits. Alice's order list then holds the emerald
        // listing and this buy order.
        assertTrue(orders.contains("Buy order placed: 3 Iron Ingot at 4 each, 12 credits held")
                && orders.contains("Your orders: 1 selling, 1 buying"), orders);
    }
}
