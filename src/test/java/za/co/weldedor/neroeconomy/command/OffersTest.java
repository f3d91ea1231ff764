package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;

/** Offers between players: goods from the hand or the vault and credits, with an ask; list, accept, decline, cancel, mute. */
class OffersTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = Trade.aliceAndBob(dir);
    }

    @Test
    void anOfferFromTheHandIsListedAndAcceptedForItsAsk() throws Exception {
        server.run("give Alice diamond 10", "as Alice /eco offer send Bob hand 4 ask credits 200", "inv Alice");
        String sent = server.text("Alice");
        assertTrue(sent.matches("Offer \\w{8} sent: 4x Diamond, expires in .*\nYou asked for 200 credits."), sent);
        assertEquals("Alice's inventory: [hand 0: 6 minecraft:diamond]", server.text("console"));
        String id = Trade.shortId(sent);
        assertEquals("You received trade offer " + id + ".", server.text("Bob"));

        server.run("as Bob /eco offer list", "as Alice /eco offer list");
        assertTrue(server.text("Bob").contains("In " + id + ": gives 4x Diamond for 200 credits"));
        assertTrue(server.text("Alice").contains("Out " + id + ": gives 4x Diamond for 200 credits"));

        // The goods go to Bob's vault (he sells them from there); Alice's 200 wait for her to collect.
        server.run("as Bob /eco offer accept " + id, "as Bob /eco balance", "as Bob /eco order sell vault minecraft:diamond 90 4");
        String bob = server.text("Bob");
        assertTrue(bob.startsWith("Offer accepted: you got 4 items and 0 credits and paid 200 credits (tax 0).\nBalance: 900 credits"), bob);
        assertTrue(bob.contains("Listed 4 Diamond at 90"), bob);
        assertEquals("Your offer was accepted; you get 200.", server.text("Alice"));
        server.run("act Alice claim_collect");
        assertTrue(server.text("link:Alice").contains("\"collected\":200"));
    }

    @Test
    void vaultAndCreditOffersAreDeclinedCancelledAndMuted() throws Exception {
        // Bob puts goods into his vault through an accepted gift, then offers some from there with credits;
        // declining hands his escrowed credits back.
        server.run("give Alice iron_ingot 5", "as Alice /eco offer send Bob hand 5");
        server.run("as Bob /eco offer accept " + Trade.shortId(server.text("Alice")), "as Bob /eco offer send Alice vault minecraft:iron_ingot 3 credits 20 ask item minecraft:gold_ingot 1");
        server.said("Alice");
        String sent = server.text("Bob");
        assertTrue(sent.contains("sent: 3x Iron Ingot, 20 credits,"), sent);
        assertTrue(sent.endsWith("You asked for 1x Gold Ingot."), sent);
        server.run("as Alice /eco offer decline " + Trade.shortId(sent.substring(sent.indexOf("Offer "))), "as Bob /eco balance");
        assertEquals("Offer declined.", server.text("Alice"));
        assertEquals("Your offer was declined.\nBalance: 1100 credits", server.text("Bob"));

        // A cancelled offer hands the credits back; an offer only goes to a player who is not muting them.
        server.run("as Alice /eco offer send Bob credits 50 ask item minecraft:iron_ingot 2");
        server.run("as Alice /eco offer cancel " + Trade.shortId(server.text("Alice")), "as Alice /eco offer list",
                "as Bob /eco offer mute true", "as Alice /eco offer send Bob credits 10", "as Bob /eco offer list");
        assertEquals("Offer cancelled: 0 items and 50 credits returned.\nYou have no open offers.\n"
                + "Offer refused: That player is not taking offers", server.text("Alice"));
        assertTrue(server.text("Bob").endsWith("You will no longer receive offers.\nYou are not receiving offers.\nYou have no open offers."));
    }
}
