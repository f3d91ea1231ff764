package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The order book: selling from the hand or the vault, buy orders with escrow, cancelling, and orders filling each other. */
class OrderBookTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = Trade.aliceAndBob(dir);
    }

    @Test
    void aSaleFromTheHandAndABuyOrderFillEachOther() throws Exception {
        server.run("give Alice diamond 10", "as Alice /eco order sell 50 5", "inv Alice");
        assertTrue(server.text("Alice").startsWith("Listed 5 Diamond at 50 each"));
        assertEquals("Alice's inventory: [hand 0: 5 minecraft:diamond]", server.text("console"));

        server.run("as Bob /eco order buy minecraft:diamond 3 50", "inv Bob", "as Bob /eco balance");
        String bob = server.text("Bob");
        assertTrue(bob.contains("Bought 3 Diamond right away for 150 credits."), bob);
        assertTrue(bob.endsWith("Balance: 949 credits"), bob); // 100 start + 1000 - 150 - 1 listing fee
        assertEquals("Bob's inventory: [hand 0: 3 minecraft:diamond]", server.text("console"));

        // A buy order above the rest of the ask takes it and rests with the remainder.
        server.run("as Bob /eco order buy minecraft:diamond 4 60", "as Alice /eco order mine", "as Bob /eco order mine");
        assertTrue(server.text("Bob").contains("Bought 2 Diamond right away for 100 credits."));
        assertEquals("You have no open orders.", server.text("Alice"));
        server.run("as Bob /eco order mine");
        assertTrue(server.text("Bob").contains(": buying 2 Diamond at 60 each, 120 held (hand)"));
    }

    @Test
    void cancellingReturnsTheEscrowAndTheGoods() throws Exception {
        server.run("as Bob /eco order buy minecraft:iron_ingot 10 7", "as Bob /eco balance");
        String placed = server.text("Bob");
        assertTrue(placed.contains("70 credits held"), placed);
        assertTrue(placed.endsWith("Balance: 1029 credits"), placed);
        // The escrow comes back as credits to collect (here through a Link client).
        server.run("as Bob /eco order cancel " + Trade.shortId(placed), "act Bob claim_collect", "as Bob /eco balance");
        assertEquals("Cancelled.\nBalance: 1099 credits", server.text("Bob"));
        assertTrue(server.text("link:Bob").contains("\"collected\":70"));

        // A cancelled sale's goods go back to the seller's vault, from where they sell again.
        server.run("give Alice gold_ingot 8", "as Alice /eco order sell 30", "inv Alice");
        String id = Trade.shortId(server.text("Alice"));
        assertEquals("Alice's inventory: [hand 0: empty]", server.text("console"));
        server.run("as Alice /eco order cancel " + id, "as Alice /eco order cancel " + id,
                "as Alice /eco order sell vault minecraft:gold_ingot 30 8");
        String alice = server.text("Alice");
        assertTrue(alice.startsWith("Cancelled.\nNo trade of yours has that id.\nListed 8 Gold Ingot at 30"), alice);
    }

    @Test
    void goodsInTheVaultSellAndUntradeableItemsAreRefused() throws Exception {
        // An accepted offer puts its goods into the recipient's vault.
        server.run("give Alice diamond 6", "as Alice /eco offer send Bob hand 6");
        server.run("as Bob /eco offer accept " + Trade.shortId(server.text("Alice")), "as Bob /eco order sell vault minecraft:diamond 70 4",
                "as Bob /eco order sell vault minecraft:diamond 70 4");
        String bob = server.text("Bob");
        assertTrue(bob.contains("Listed 4 Diamond at 70 each"), bob);
        assertTrue(bob.endsWith("Order refused: You are not holding that"), bob);
        server.said("Alice");

        // A data pack in the world marks name tags untradeable.
        TestServer.writeDatapack(dir, "rules/data/neroeconomy/tags/item/untradeable.json", "{\"values\": [\"minecraft:name_tag\"]}");
        server.run("give Alice name_tag 1", "reload", "as Alice /eco order sell 5", "as Alice /eco order buy minecraft:name_tag 1 5");
        assertEquals("Order refused: That item cannot be traded\nOrder refused: That item cannot be traded", server.text("Alice"));
    }
}
