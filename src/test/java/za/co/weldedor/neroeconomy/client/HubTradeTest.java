/*
 * Tests the trade tab at a trading terminal, with Bob standing 2 blocks from Alice. open has Bob
 * send Alice an offer of 5 credits for 2, then drains both players' chat. One test accepts that
 * offer from the inbox, then sends one of Alice's own and cancels it. The other lists Bob as
 * nearby, asks him to trade and mutes incoming offers.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's trade tab: the inbox, a new offer and the outbox, asking a nearby player to trade, muting. */
class HubTradeTest extends ServerTest {
    /** Bob, 2 blocks from Alice, has offered her 5 credits for 2; Alice opens the trade tab. */
    private void open() throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4", "Bob");
        server.run("tp Bob 2 64 0", "as Bob /eco offer send Alice credits 5 ask credits 2",
                "hold Alice neroeconomy:trading_terminal", "place Alice 1 64 1", "use Alice 1 64 1", "tick",
                "press Offers to and");
        server.said("Alice");
        server.said("Bob");
    }

    @Test
    void anOfferInTheInboxIsAcceptedAndASentOfferCancelled() throws Exception {
        open();
        // They give picks Bob's offer in the inbox, and Accept needs two presses.
        server.run("press They give", "press Accept", "press Accept");
        // Alice receives Bob's 5 credits and pays the 2 he asked, with no tax. Bob is told he gets
        // 2.
        assertEquals(List.of("Offer accepted: got 0 items and 5 credits, gave 0 items and 2 credits (tax 0)."), server.said("Alice"));
        assertEquals(List.of("Your offer was accepted; you get 2."), server.said("Bob"));
        // A new offer of credits only, then cancelled from the outbox with two presses.
        server.run("press New Offer", "press From Hand", "press From Vault", "type Recipient Bob", "type \"Give credits\" 10",
                "type \"Ask credits\" 3", "press Send", "press Send");
        // Alice gives 10 credits and asks 3. The offer lasts 48 hours, and Bob is pointed to the
        // Trade tab.
        assertEquals(List.of("Offer sent: 0 items and 10 credits for 0 items and 3 credits. It lasts 48 hours."), server.said("Alice"));
        assertEquals(List.of("You received a trade offer. See the hub's Trade tab."), server.said("Bob"));
        // The outbox row describes the offer from Alice's side.
        assertTrue(Client.screen(server).contains("\"You give no items + 10 credits\""));
        // Cancelling takes two presses and returns the 10 credits Alice gave. The 3 she asked were
        // never paid.
        server.run("press You give", "press Cancel the picked offer", "press Cancel the picked offer");
        assertEquals(List.of("Offer cancelled: 0 items and 10 credits returned."), server.said("Alice"));
    }

    @Test
    void aNearbyPlayerIsAskedToTradeAndOffersAreMuted() throws Exception {
        open();
        // Trade Nearby lists players near Alice, and Bob, 2 blocks away, is among them.
        server.run("press Trade Nearby");
        assertTrue(Client.screen(server).contains("\"Bob\" at"));
        server.run("press Bob", "press Ask to Trade");
        // Bob gets the request with a 30-second limit, followed by an Accept and Decline line.
        assertEquals(List.of("Alice wants to trade with you (30 seconds to answer).", "[Accept]   [Decline]"), server.said("Bob"));
        server.run("press Mute");
        assertEquals(List.of("Trade request sent. It lasts 30 seconds.", "You will no longer receive offers."), server.said("Alice"));
        // After muting, the page states that offers are muted, beside a sent count of 0 of 16.
        assertTrue(Client.screen(server).contains("\"Offers muted. Sent: 0 of 16\""));
    }
}
