/*
 * Runs a player-to-player trade through both players' trade screens. Setup sets a 10% trade tax,
 * gives Bob 500 credits and Alice 5 diamonds, and points the screen reader at Alice's client. A
 * sneaking use on another player sends a request, which the other accepts with /trade accept; each
 * side fills its own offer slots, and two Confirms lock the offers for a real-time countdown
 * before the swap. Taking back a confirmation reopens the offers, and closing either window
 * cancels the trade for both.
 */
package za.co.weldedor.neroeconomy.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.client.Client;

/** The direct-trade window through its screen: slots 0-8 are one's own offer, 9-17 the other's, 45-53 the hotbar. */
class DirectTradeTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.withConfig(dir, "tradeTaxPercent = 10").run("join Alice", "join Bob", "join Admin 3",
                "as Admin /eco admin give Bob 500", "give Alice diamond 5", "hold Alice 2", "client Alice");
        List.of("Alice", "Bob", "Admin").forEach(server::said);
    }

    @Test
    void shiftRightClickAsksAndBothSidesSwapGoodsForCreditsWithTax() throws Exception {
        // Using Bob while sneaking sends the request, which lasts 30 seconds.
        server.run("useentity Alice Bob sneak");
        assertEquals(List.of("Trade request sent. It lasts 30 seconds."), server.said("Alice"));
        server.said("Bob");
        // Alice clicks her diamonds into her offer; Bob sets 50 credits and confirms.
        server.run("as Bob /trade accept Alice", "click 46", "click 0", "client Bob", "type Credits 50", "press Set",
                "press Confirm", "client Alice", "tick");
        // Worked tax: Bob's 50 credits less 10% reach Alice as 45, with 5 paid as tax.
        assertTrue(Client.screen(server).contains("Agree to this trade: You give 5 items and 0 credits; "
                + "Get 0 items, 45 cr (5 tax)"));
        // Both confirmed: the goods are locked for the countdown, then swapped.
        server.run("press Confirm");
        String locked = Client.screen(server);
        assertTrue(locked.contains("\"Locked\"") && locked.contains("button \"Take Back\" (inactive)"), locked);
        // The lock countdown runs on real time, so the test sleeps past three seconds before
        // ticking the swap.
        Thread.sleep(3_100);
        // Alice ends at 100 + 45 = 145; Bob at 500 + 100 - 50 = 550.
        server.run("tick", "inv Bob", "as Alice /eco balance", "as Bob /eco balance");
        assertEquals(List.of("Trade done: you gave 5 items and 0 credits, and got 0 items and 45 credits.",
                "The other player paid 5 credits trade tax.", "Balance: 145 credits"), server.said("Alice"));
        assertEquals(List.of("Trade done: you gave 0 items and 50 credits, and got 5 items and 0 credits.",
                "Balance: 550 credits"), server.said("Bob"));
        // The console's inventory dump for Bob ends with the diamonds in slot 1.
        assertTrue(server.text("console").endsWith("[1: 5 minecraft:diamond]"));
    }

    @Test
    void withdrawingReopensTheOffersAndCancellingReturnsTheGoods() throws Exception {
        // Alice confirms and takes it back, then Bob confirms alone.
        server.run("useentity Alice Bob sneak", "as Bob /trade accept Alice", "click 46", "click 0", "press Confirm",
                "press Take Back", "client Bob", "press Confirm");
        // Bob's confirmation stands while Alice's is taken back, so nothing is locked.
        assertTrue(Client.screen(server).contains("button \"Take Back\" at"));
        server.run("client Alice", "tick");
        // After a tick Alice's screen offers Confirm again, since her offer is open.
        assertTrue(Client.screen(server).contains("button \"Confirm\" at"));
        server.said("Alice");
        // Closing either window cancels the trade for both.
        server.run("client Bob", "press Cancel", "client Alice", "inv Alice");
        assertEquals(List.of("Trade cancelled (window closed); 5 items returned."), server.said("Alice"));
        assertTrue(server.text("console").contains("[1: 5 minecraft:diamond]"));
        // Alice's trade screen closes with it.
        assertEquals("No screen is open", Client.screen(server));
    }
}
