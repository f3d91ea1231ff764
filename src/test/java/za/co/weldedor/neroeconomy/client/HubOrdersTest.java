/*
 * Checks the orders tab at a market board. Buy orders and buying rules made by command are
 * cancelled, paused and deleted there, and new rules are made from a form. open runs any given
 * commands before the board is placed and opened, then drains Alice's replies. As a result, each
 * test's message checks see only what the hub caused.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's orders tab at a market board: cancel an order, pause and delete a rule, add a rule. */
class HubOrdersTest extends ServerTest {
    private void open(String... before) throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4");
        server.run(before);
        server.run("hold Alice neroeconomy:market_board", "place Alice 1 64 1", "use Alice 1 64 1", "tick");
        server.said("Alice");
    }

    @Test
    void anOrderIsCancelledAndARuleIsPausedThenDeletedWithTwoPresses() throws Exception {
        // Creates a buy order for 5 iron at 10 and a wheat rule at price 5, 10 a day, budget 100.
        // Both exist before the board opens.
        open("as Alice /eco order buy minecraft:iron_ingot 5 10", "as Alice /eco rule add buy item minecraft:wheat 5 10 100");
        server.run("press Buying Iron");
        assertTrue(Client.screen(server).contains("\"Press Cancel twice to cancel this order.\""));
        // The first Cancel press only arms, so nothing is said.
        server.run("press Cancel");
        assertEquals(List.of(), server.said("Alice"));
        // The second Cancel press cancels the order. On the rule row, a single Cancel press pauses
        // the rule.
        server.run("press Cancel", "press Rule: buy", "press Cancel");
        assertEquals(List.of("Cancelled.", "Rule paused."), server.said("Alice"));
        server.run("press Delete");
        String orders = Client.screen(server);
        // The paused rule shows its limit of 10 a day and its budget of 100, and Delete has turned
        // into a Confirm? button.
        assertTrue(orders.contains("\"paused, today 0/10, spent 0/100,...\"") && orders.contains("button \"Confirm?\""), orders);
        // Confirming deletes the rule and returns 99 credits. Afterwards the rule count and the
        // day's value both read zero.
        server.run("press Delete the picked rule");
        assertEquals(List.of("Rule deleted; 99 credits returned."), server.said("Alice"));
        assertTrue(Client.screen(server).contains("\"Rules 0/8, value today 0/10000\""));
    }

    @Test
    void theDeleteLinePromisesTheRulesOpenBidBackToo() throws Exception {
        // Creates a wheat rule at 3, 8 a day, budget 50, and lets 40 ticks pass before the board
        // opens.
        open("as Alice /eco rule add buy item minecraft:wheat 3 8 50", "tick 40");
        server.run("press Rule: buy", "press Delete");
        // The confirm line names 49 unspent credits, and the deletion below returns exactly those
        // 49.
        assertTrue(Client.screen(server).contains("\"Delete? 49 unspent credits come back....\""), Client.screen(server));
        server.run("press Delete the picked rule");
        assertEquals(List.of("Rule deleted; 49 credits returned."), server.said("Alice"));
    }

    @Test
    void theNewRuleFormAddsARuleThatPauseAllPauses() throws Exception {
        open();
        // Labels that contain spaces are typed whole in quotes. Create takes two presses.
        server.run("press New Rule", "type Target minecraft:wheat", "type \"Price limit\" 3", "type \"Per day\" 8",
                "type Total 50", "press Create", "press Create");
        String added = server.text("Alice");
        // The rule id is eight hex digits, so the message is matched by a pattern rather than
        // compared as text.
        assertTrue(added.matches("Rule \\p{XDigit}{8} added: buy up to 8 a day of Wheat at 3 or less, budget 50\\."), added);
        assertTrue(Client.screen(server).contains("\"running, today 0/8, spent 0/50, ...\""));
        // One Pause All press pauses the single running rule, and the button flips to Resume All.
        server.run("press Pause All");
        assertEquals(List.of("Paused 1 rules."), server.said("Alice"));
        assertTrue(Client.screen(server).contains("button \"Resume All\""));
    }
}
