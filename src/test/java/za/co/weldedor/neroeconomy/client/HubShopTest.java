/*
 * Follows the shop tab at a trading terminal. Alice places a player shop at 2 64 0 and finds it
 * listed as hers. She sets its price to 15 with a two-press confirm and then opens the shop's own
 * screen from the list.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's shop tab: the owner's shops, setting one's price and opening it. */
class HubShopTest extends ServerTest {
    @Test
    void anOwnedShopsPriceIsSetWithTwoPressesAndTheShopOpens() throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4");
        server.run("hold Alice neroeconomy:player_shop", "place Alice 2 64 0", "hold Alice neroeconomy:trading_terminal",
                "place Alice 1 64 1", "use Alice 1 64 1", "tick", "press Your player shops");
        String shops = Client.screen(server);
        assertTrue(shops.contains("\"You own 1 shops. Listings idle for 90 days drop off the market.\"")
                && shops.contains("\"2 64 0 in minecraft:overworld, id...\""), shops);
        // Alice's replies from placing and opening are read and discarded before the price checks.
        server.said("Alice");
        // The row is picked by the start of its label. The first Set press only arms and says
        // nothing.
        server.run("press 2 64 0 in", "type Price 15", "press Set the picked");
        assertEquals(List.of(), server.said("Alice"));
        server.run("press Set the picked");
        assertEquals(List.of("Shop price set to 15 credits."), server.said("Alice"));
        server.run("press Open the picked");
        String shop = Client.screen(server);
        // Opening switches to the player shop screen, which shows the 15-credit price and an Owner
        // line.
        assertTrue(shop.contains("(PlayerShopScreen") && shop.contains("\"Price: 15 credits\"") && shop.contains("\"Owner\""), shop);
    }
}
