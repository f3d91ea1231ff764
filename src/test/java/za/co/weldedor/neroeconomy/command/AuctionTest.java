/*
 * Plays auctions through the test host: Alice auctions from her main hand, while Bob and Carol,
 * granted 1000 credits each in start, bid on it. The tests follow an auction from creation,
 * through bids and the outbid refund, to settlement once the clock passes its end. They also check
 * the refusals for an empty hand, too few items and too low a bid.
 */
package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.economy.TestClock;

/** Auctions from the main hand: bids, the outbid refund, and settling when the time is up. */
class AuctionTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.withConfig(dir, Trade.NO_HANDBOOK)
                .run("join Alice", "join Bob", "join Carol", "/eco admin give Bob 1000", "/eco admin give Carol 1000");
        // Drops the console's replies to the grants, so later console reads hold only inventory
        // dumps.
        server.said("console");
    }

    @Test
    void theHighestBidderWinsWhenTheTimeIsUpAndTheOutbidAreRefunded() throws Exception {
        // The three diamonds leave the hand when the auction is created, so 7 of the 10 remain.
        server.run("give Alice diamond 10", "as Alice /eco auction create 3 100 5", "inv Alice");
        String created = server.text("Alice");
        String id = Trade.uuid(created);
        assertEquals("Auction " + id + " created (interplanetary: false, fee 5%).", created);
        assertEquals("Alice's inventory: [hand 0: 7 minecraft:diamond]", server.text("console"));

        // Bob's 50 is below the 100 starting bid and is refused, and Carol's 110 then outbids him.
        // His 100 does not return to his balance, which stays at 1000; instead it waits to be
        // collected, as claim_collect shows.
        server.run("as Bob /eco auction bid " + id + " 50", "as Bob /eco auction bid " + id + " 100",
                "as Carol /eco auction bid " + id + " 110", "as Bob /eco auction list", "as Bob /eco balance");
        String bob = server.text("Bob");
        assertTrue(bob.startsWith("The bid must be at least 100 credits.\nBid of 100 credits placed.\n1 auctions:\n"
                + id + ": top bid 110, 04m "), bob);
        assertTrue(bob.endsWith("s left\nBalance: 1000 credits"), bob);
        assertEquals("Bid of 110 credits placed.", server.text("Carol"));
        server.run("act Bob claim_collect");
        assertTrue(server.text("link:Bob").contains("\"collected\":100"));

        // Six minutes take the clock past the auction's end, and the ticks let it settle. Carol's
        // three diamonds then reach her vault and can be listed from there.
        TestClock.advanceMinutes(6);
        server.run("tick 40", "as Carol /eco auction list", "act Alice claim_collect", "as Carol /eco order sell vault minecraft:diamond 200 3");
        String carol = server.text("Carol");
        assertTrue(carol.startsWith("0 auctions:\nListed 3 Diamond at 200"), carol);
        // Alice collects 104, the winning 110 less 6, while 5% of 110 is 5.5.
        assertTrue(server.text("link:Alice").contains("\"collected\":104"));
    }

    @Test
    void anAuctionNeedsGoodsInHandAndBidsAboveTheMinimumIncrement() throws Exception {
        // The first create fails with an empty hand, and the second asks for 2 items when she
        // holds one gold ingot; only the third succeeds.
        server.run("as Alice /eco auction create 1 10 5", "give Alice gold_ingot 1", "as Alice /eco auction create 2 10 5",
                "as Alice /eco auction create 1 10 5");
        String alice = server.text("Alice");
        assertTrue(alice.startsWith("The auction could not be created.\nThe auction could not be created.\nAuction "), alice);
        String id = Trade.uuid(alice);
        // A first bid equal to the starting price of 10 is taken. After that the minimum is the
        // top bid plus 1, so Carol's 10 is refused at 11. An id that is not an id is rejected.
        server.run("as Bob /eco auction bid " + id + " 10", "as Carol /eco auction bid " + id + " 10",
                "as Bob /eco auction bid nonsense 20");
        assertEquals("Bid of 10 credits placed.\nThat is not a valid id.", server.text("Bob"));
        assertEquals("The bid must be at least 11 credits.", server.text("Carol"));
    }
}
