/*
 * Places each economy terminal near Alice and checks, through the server player's open menu and
 * the client hub's screen text, which tab each terminal opens, how /eco hub picks a terminal and
 * tab, and when an open hub closes by distance or removal. Play reads the menu from the server and
 * the tab from the screen's third quoted text.
 */
package za.co.weldedor.neroeconomy.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.client.Client;
import za.co.weldedor.neroeconomy.menu.EconomyHubMenu;

/** The economy terminals: placed and right-clicked, they open the hub on their own tab. */
class BlocksTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(dir).join("Alice");
    }

    private void placeAt(String block, int x) throws Exception {
        // Each terminal goes at x, 64, 2, so the loop's x from -2 to 2 sets all five side by side.
        server.run("hold Alice neroeconomy:" + block, "place Alice " + x + " 64 2");
    }

    @Test
    void eachTerminalOpensTheHubOnItsTab() throws Exception {
        List<String> blocks = List.of("bank_terminal", "trading_terminal", "market_board", "exchange_terminal", "merchant_stall");
        List<String> tabs = List.of("Wallet", "Market", "Orders", "Invest", "Market");
        // Alice's diamond listing at 7 gives the stall's hub something it must leave out.
        server.run("hold Alice minecraft:diamond", "as Alice /eco order sell 7 1");
        for (int i = 0; i < blocks.size(); i++) {
            placeAt(blocks.get(i), i - 2);
            // The tick lets the client screen catch up before its tab is read.
            server.run("use Alice " + (i - 2) + " 64 2", "tick");
            assertInstanceOf(EconomyHubMenu.class, Play.menu(server, "Alice"));
            assertEquals(tabs.get(i), Play.hubTab(server), blocks.get(i));
        }
        // The stall's hub shows only its house's listings, not Alice's diamond.
        assertTrue(Client.screen(server).contains("\"Nothing for sale matches.\""));
    }

    @Test
    void ecoHubOpensTheNearestTerminalOnTheAskedTab() throws Exception {
        placeAt("exchange_terminal", 0);
        // The plain /eco hub opens the nearest terminal, and the second call switches it to the
        // Orders tab.
        server.run("as Alice /eco hub", "as Alice /eco hub orders", "tick");
        assertEquals("Orders", Play.hubTab(server));
        // An unknown tab is refused by name; from x 30 no terminal lies within 8 blocks.
        server.run("as Alice /eco hub nowhere", "tp Alice 30 64 0", "as Alice /eco hub");
        assertEquals(List.of("Unknown hub tab: nowhere", "No economy terminal within 8 blocks."), server.said("Alice"));
    }

    @Test
    void aMenuClosesOnceItsTerminalIsOutOfReachOrGone() throws Exception {
        placeAt("bank_terminal", 0);
        // At z 9 Alice is 7 blocks from the terminal at z 2, so the hub stays open.
        server.run("use Alice 0 64 2", "tp Alice 0 64 9", "tick");
        assertInstanceOf(EconomyHubMenu.class, Play.menu(server, "Alice"));
        // At z 11 she is 9 blocks away, and the next tick closes the menu.
        server.run("tp Alice 0 64 11", "tick");
        assertNull(Play.menu(server, "Alice"));
        // Breaking the terminal while its hub is open closes the menu too.
        server.run("tp Alice 0 64 0", "use Alice 0 64 2", "hold Alice minecraft:diamond", "break Alice 0 64 2", "tick");
        assertNull(Play.menu(server, "Alice"));
    }
}
