/*
 * Runs /eco rule commands for Alice and Bob on a test server and checks the exact replies. One
 * test lets a sell rule and a buy rule meet in the order book once ticks pass. The other pauses,
 * resumes and deletes a buy rule and follows its budget out of the balance and back.
 */
package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;

/** Standing trade rules: adding, listing, pausing, resuming and deleting them, and rules trading through the order book. */
class RulesTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        // Each test gets a fresh server where Alice and Bob have joined and been given 1000
        // credits each.
        server = Trade.aliceAndBob(dir);
    }

    @Test
    void aSellRuleAndABuyRuleTradeThroughTheBookAsTicksPass() throws Exception {
        // Bob's diamonds reach his vault through an accepted gift; his rule sells from there.
        server.run("give Alice diamond 6", "as Alice /eco offer send Bob hand 6");
        // The rule arguments are price, daily amount, then a total. Bob sells at 80 or more, 2 a
        // day, 3 in all. Alice buys at up to 90, 1 a day, with a 1000 budget.
        server.run("as Bob /eco offer accept " + Trade.shortId(server.text("Alice")), "as Bob /eco rule add sell item minecraft:diamond 80 2 3",
                "as Alice /eco rule add buy item minecraft:diamond 90 1 1000");
        assertTrue(server.text("Bob").endsWith("added: sell up to 2 a day of Diamond at 80 or more, 3 in all."));
        assertTrue(server.text("Alice").endsWith("added: buy up to 1 a day of Diamond at 90 or less, budget 1000."));

        server.run("tick 20", "as Alice /eco rule list", "as Bob /eco rule list", "as Bob /eco order mine");
        // The sale went at Bob's 80 rather than Alice's ceiling of 90, so her spend reads 80 of
        // 1000.
        assertTrue(server.text("Alice").endsWith(": buy Diamond at up to 90, today 1/1, spent 80/1000, running"));
        String bob = server.text("Bob");
        assertTrue(bob.contains(": sell Diamond at 80 or more, today 1/2, sold 1/3, running"), bob);
        assertTrue(bob.endsWith(": selling 1 Diamond at 80 each (rule), 47h 59m left"), bob);
    }

    @Test
    void rulesArePausedResumedAndDeleted() throws Exception {
        server.run("as Alice /eco rule add buy item minecraft:oak_log 5 64 300");
        String id = Trade.shortId(server.text("Alice"));
        server.run("as Alice /eco rule pause " + id, "as Alice /eco rule list", "as Alice /eco rule resume " + id,
                "as Alice /eco rule pause-all true", "as Alice /eco rule list");
        // Resuming and then pausing all leaves the one rule paused, so both listings show it as
        // paused.
        assertEquals("Rule paused.\nRules: 1 of 8, value today 0 of 10000\n"
                + id + ": buy Oak Log at up to 5, today 0/64, spent 0/300, paused\n"
                + "Rule resumed.\nPaused 1 rules.\nAll your rules are paused.\nRules: 1 of 8, value today 0 of 10000\n"
                + id + ": buy Oak Log at up to 5, today 0/64, spent 0/300, paused", server.text("Alice"));

        // A buy rule holds its budget in escrow until it is deleted.
        server.run("as Alice /eco balance", "as Alice /eco rule pause-all false", "as Alice /eco rule delete " + id,
                "as Alice /eco rule list", "as Alice /eco balance");
        // The 300 budget stays in escrow until the rule is deleted: that is the gap between the
        // 800 balance before deletion and the 1100 after.
        assertEquals("Balance: 800 credits\nResumed 1 rules.\nRule deleted; 300 credits returned.\nYou have no trade rules.\n"
                + "Balance: 1100 credits", server.text("Alice"));
    }
}
