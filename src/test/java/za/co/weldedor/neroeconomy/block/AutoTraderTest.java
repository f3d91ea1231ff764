/*
 * Drives the Auto-Trader block through its client screen and the console's log lines. Setup has an
 * admin give Alice and Bob 500 credits each, places Alice's trader at 0 64 2 and drops all setup
 * output, so each test reads only its own messages. A rule's fields are typed into the screen,
 * armed with Apply and sent with Confirm, and ticks then let it list stock or buy through the
 * order book. The tests cover a sell rule's life, a buy rule filling the output slots, hopper
 * access, owner-only breaking, and stock and owner kept across a restart.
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

/** The Auto-Trader through its screen: slots 0-8 take stock, 9-17 collect what it bought. */
class AutoTraderTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        // The admin joins at level 3 so its /eco admin give commands are accepted.
        server = TestServer.start(dir).run("join Alice", "join Bob", "join Admin 3", "as Admin /eco admin give Bob 500",
                "as Admin /eco admin give Alice 500", "hold Alice neroeconomy:auto_trader", "place Alice 0 64 2");
        // Clearing the console too keeps the place and join log lines out of later console
        // assertions.
        List.of("Alice", "Bob", "Admin", "console").forEach(server::said);
    }

    /** Fills in the rule's fields; Apply then arms it and a second press (labelled "Confirm") sends it. */
    private void rule(String total) throws Exception {
        // A field name containing a space is quoted so the whole name is taken as one argument.
        server.run("type Target minecraft:diamond", "type Price 10", "type \"Per day\" 5", "type Total " + total);
    }

    @Test
    void itsScreenSetsASellRuleThatTradesThroughTheOrderBookAndIsPausedResumedAndDeleted() throws Exception {
        // Only the owner opens it.
        server.run("client Bob", "use Bob 0 64 2");
        // Bob uses Alice's trader, but no screen opens for him.
        assertEquals("No screen is open", Client.screen(server));
        // Five diamonds go in by hopper before Alice opens the screen; the first Tag press reads
        // the target as a tag.
        server.run("hopper insert 0 64 2 diamond 5", "client Alice", "use Alice 0 64 2", "press Tag");
        rule("5");
        String tag = Client.screen(server);
        // As a tag the typed id is unknown, so Apply stays inactive until Tag is pressed again.
        assertTrue(tag.contains("\"Unknown or empty") && tag.contains("button \"Apply\" (inactive)"), tag);
        server.run("press Tag", "press Apply");
        assertTrue(Client.screen(server).contains("\"Press Confirm to sell up to 5 in all,\""));
        // The rule lists the stock as ticks pass; a buyer takes it from the book.
        server.run("press Confirm", "tick 30", "as Bob /eco order buy minecraft:diamond 5 10", "tick 10");
        // Worked price: 5 diamonds at 10 each is 50 credits, matched at once against the listed
        // stock.
        assertEquals("Bought 5 Diamond right away for 50 credits.", server.said("Bob").get(0));
        String sold = Client.screen(server);
        // Selling the whole total of 5 marks the rule done and leaves every slot empty.
        assertTrue(sold.contains("\"Wallet: 599\"") && sold.contains("\"Sold: 5/5\"") && sold.endsWith("slots: all empty"), sold);
        server.run("press Pause", "press Resume", "press Delete");
        // Each button press adds one line to Alice's messages, in the order pressed.
        assertEquals(List.of("Auto-Trader set: sell up to 5 a day of Diamond at 10 or more, 5 in all.", "Rule paused.",
                "Rule resumed.", "Auto-Trader rule deleted; 0 credits returned."), server.said("Alice"));
        String deleted = Client.screen(server);
        // After Delete the screen shows no rule and Pause is inactive.
        assertTrue(deleted.contains("\"No rule set\"") && deleted.contains("button \"Pause\" (inactive)"), deleted);
    }

    @Test
    void itBuysIntoItsOutputsWhichAloneAHopperTakesAndOnlyItsOwnerBreaksIt() throws Exception {
        // Pressing Sell switches the rule's side, so this rule buys diamonds at 10 with 100
        // credits in all.
        server.run("client Alice", "use Alice 0 64 2", "press Sell");
        rule("100");
        // Bob's sell order of 5 at 10 fills the buy rule, while the hopper's 2 diamonds sit as
        // stock.
        server.run("press Apply", "press Confirm", "hopper insert 0 64 2 diamond 2", "give Bob diamond 5", "hold Bob 1",
                "as Bob /eco order sell 10 5", "tick 30");
        String bought = Client.screen(server);
        // Spent 50 is 5 × 10; bought goods land in output slot 9, apart from the stock in slot 0.
        assertTrue(bought.contains("\"Spent: 50/100\"")
                && bought.endsWith("slots: [0: 2 minecraft:diamond] [9: 5 minecraft:diamond]"), bought);
        server.said("console");
        // The hopper asks for 9 but gets only the 5 bought diamonds from the outputs; slot 0's
        // stock stays.
        server.run("hopper extract 0 64 2 diamond 9", "tick", "break Bob 0 64 2", "break Alice 0 64 2", "tick");
        // Breaking drops the 2 remaining stock diamonds together with the trader itself.
        assertEquals(List.of("A hopper extracted 5 minecraft:diamond from 0 64 2",
                "Bob may not break neroeconomy:auto_trader at 0 64 2",
                "Alice broke neroeconomy:auto_trader at 0 64 2; drops: 2 minecraft:diamond, 1 neroeconomy:auto_trader"),
                server.said("console"));
        // Breaking the block also closes Alice's screen.
        assertEquals("No screen is open", Client.screen(server));
    }

    @Test
    void itKeepsItsStockAndOwnerOverARestart() throws Exception {
        server.run("hopper insert 0 64 2 diamond 5");
        // The restart drops every player, so both rejoin before using, listing and breaking the
        // saved trader.
        server = server.restart().run("join Alice", "join Bob", "use Alice 0 64 2", "menu Alice", "break Bob 0 64 2");
        // Slot 0 still holds the 5 diamonds, Alice still opens it and Bob still may not break it.
        assertEquals(List.of("Alice used neroeconomy:auto_trader at 0 64 2: SUCCESS",
                "Alice's menu neroeconomy:auto_trader #1 [0: 5 minecraft:diamond] data: 600 0 0 0",
                "Bob may not break neroeconomy:auto_trader at 0 64 2"), server.said("console"));
    }
}
