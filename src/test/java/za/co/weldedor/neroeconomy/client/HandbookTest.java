/*
 * Checks that the Trader's Handbook is given once per player, even when that player leaves and
 * rejoins, and walks its screen: chapter buttons, page steps, and a demo hub on sample data that
 * returns to the same page.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The Trader's Handbook: given on first join; using it opens its screen of chapters, pages and demos. */
class HandbookTest extends ServerTest {
    @Test
    void theHandbookIsGivenOnceAndOpensItsChaptersPagesAndDemo() throws Exception {
        // Bob joins, leaves and rejoins, yet gets only one handbook message.
        server = TestServer.start(dir).run("join Alice", "inv Alice", "join Bob", "leave Bob", "join Bob");
        assertEquals(List.of("You received a Trader's Handbook."), server.said("Alice"));
        assertEquals(List.of("Alice's inventory: [hand 0: 1 neroeconomy:traders_handbook]"), server.said("console"));
        assertEquals(List.of("You received a Trader's Handbook."), server.said("Bob"));
        server.run("useitem Alice");
        String book = Client.screen(server);
        // Using the book opens it on the first chapter, page 1 of 4.
        assertTrue(book.contains("sees \"Trader's Handbook\" (HandbookScreen)") && book.contains("\"Credits and your wallet\"")
                && book.contains("\"1 / 4\""), book);
        // The Vault chapter has three pages; Next moves to the second.
        server.run("press Vault", "press Next >");
        book = Client.screen(server);
        // The chapter's own button is inactive while that chapter shows.
        assertTrue(book.contains("\"Your vault\"") && book.contains("\"2 / 3\"") && book.contains("button \"Vault\" (inactive)"), book);
        // The demo shows the chapter's hub tab on sample data; leaving it returns to the same page.
        server.run("press Show Me");
        String demo = Client.screen(server);
        // The demo opens the hub screen showing 4 of 54 vault stacks.
        assertTrue(demo.contains("(EconomyHubScreen, window -1)") && demo.contains("\"Vault: 4 of 54 stacks\""), demo);
        server.run("press Close");
        assertTrue(Client.screen(server).contains("\"2 / 3\""));
        // After closing, the screen dump reports that no screen is open.
        server.run("close", "screen");
        assertEquals(List.of("No screen is open"), server.said("client"));
    }
}
