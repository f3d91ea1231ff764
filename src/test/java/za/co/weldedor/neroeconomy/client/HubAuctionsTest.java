/*
 * Runs one auction round trip through the hub's auctions tab. Bob starts an auction of 2 diamonds
 * by command, and Alice bids on it from a trading terminal. She then auctions 3 of the 5 emeralds
 * in her hand and cancels that auction from her own list. Each value action needs a second press,
 * and the first press leaves only a confirm line.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's auctions tab: bidding, creating an auction from the hand and cancelling it. */
class HubAuctionsTest extends ServerTest {
    @Test
    void aBidTakesTwoPressesAndAnAuctionIsCreatedFromTheHandThenCancelled() throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4", "Bob");
        // Bob's auction is 2 items with a minimum of 10 over 60 minutes. Alice's bid of 12 is
        // above that minimum.
        server.run("give Bob diamond 2", "hold Bob 1", "as Bob /eco auction create 2 10 60", "give Alice emerald 5",
                "hold Alice neroeconomy:trading_terminal", "place Alice 1 64 1", "hold Alice 1", "use Alice 1 64 1",
                "tick", "press Bid on auctions", "press 2x Diamond", "type Bid 12", "press Place the bid");
        assertTrue(Client.screen(server).contains("\"Bid 12 on 2x Diamond? Press Confirm.\""));
        server.run("press Place the bid");
        assertEquals(List.of("Bid of 12 credits placed."), server.said("Alice"));
        server.run("press Create");
        assertTrue(Client.screen(server).contains("\"In hand: 5x Emerald\""));
        // The auction takes 3 of the 5 emeralds held, with a minimum of 5 over 30 minutes. The inv
        // check then finds 5 - 3 = 2 left in the first hotbar slot.
        server.run("type Quantity 3", "type Minimum 5", "type Minutes 30", "press Start the auction",
                "press Start the auction", "inv Alice");
        assertEquals(List.of("Auction started: 3 items from 5 credits (fee 5.00%)."), server.said("Alice"));
        assertTrue(server.text("console").endsWith("[hand 1: 2 minecraft:emerald]"));
        // Mine lists Alice's own auction, and cancelling it also takes two presses.
        server.run("press Mine", "press 3x Emerald", "press Cancel your auction", "press Cancel your auction");
        assertEquals(List.of("Cancelled."), server.said("Alice"));
        assertTrue(Client.screen(server).contains("\"You have no auctions or bids.\""));
    }
}
