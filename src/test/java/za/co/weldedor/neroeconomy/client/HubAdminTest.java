/*
 * Drives the hub's admin tab end to end on a test server. Each test first calls open, which joins
 * Alice with 4 and a plain Bob, places a bank terminal, opens the hub and presses the admin tab.
 * It then presses panel buttons by their labels and reads either the rendered screen text or the
 * chat each player received.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's admin tab: its panels and their actions, shown only to admins. */
class HubAdminTest extends ServerTest {
    /**
     * Hold, place and use all name the same block at 1 64 1, and the steps run in order. The tab
     * press comes last, after the tick.
     */
    private void open() throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4", "Bob");
        server.run("hold Alice neroeconomy:bank_terminal", "place Alice 1 64 1", "use Alice 1 64 1", "tick",
                "press Server economy");
    }

    @Test
    void thePanelsShowTheirReportsAndThePlayerPanelGrantsCredits() throws Exception {
        open();
        assertTrue(Client.screen(server).contains("\"Reserve mint: minted 250000, burned 0\""));
        server.run("press Simulation");
        assertTrue(Client.screen(server).contains("\"Autonomous economy: on\""));
        server.run("press Check", "press Run Check");
        assertTrue(Client.screen(server).contains("\"All checks passed.\""));
        // The first Give press only arms the grant. Bob's balance is read between the two presses,
        // so the list holds 1000 before the grant and 1050 after it (1000 + 50).
        server.run("press Player", "type Account Bob", "press Look Up", "type Amount 50", "press Give the player",
                "as Bob /eco balance", "press Give the player", "as Bob /eco balance");
        assertEquals(List.of("Balance: 1000 credits", "Balance: 1050 credits"), server.said("Bob"));
        // Two Give presses are counted as a single grant on the simulation panel.
        server.run("press Simulation");
        assertTrue(Client.screen(server).contains("\"Grant: 1 times\""), Client.screen(server));
    }

    @Test
    void theMarketIsClosedAndOpenedFromTheSimulationPanel() throws Exception {
        open();
        // Each toggle takes two presses, so this pair closes the market. Bob's buy order is then
        // refused with a message that says closed.
        server.run("press Simulation", "press Open or close the market", "press Open or close the market");
        assertTrue(Client.screen(server).contains("\"Market: closed\""));
        server.run("as Bob /eco order buy minecraft:iron_ingot 1 5");
        assertTrue(server.text("Bob").contains("closed"));
        // A second pair of presses reopens the market.
        server.run("press Open or close the market", "press Open or close the market");
        assertTrue(Client.screen(server).contains("\"Market: open\""));
    }

    @Test
    void onlyAdminsSeeTheAdminTab() throws Exception {
        open();
        // Bob gets a client of his own and uses the same terminal from 1 64 0. His hub title
        // shows, but the admin tab's label does not, since only Alice joined with 4.
        server.run("client Bob", "tp Bob 1 64 0", "use Bob 1 64 1", "tick");
        String hub = Client.screen(server);
        assertTrue(hub.contains("Bob sees \"Economy Hub\"") && !hub.contains("Server economy tools"), hub);
    }
}
