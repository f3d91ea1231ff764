package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.neroeconomy.network.HubIntentPayload;
import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;

/**
 * The rules every hub intent passes on the server, with intents sent by the client as its screen would
 * (through the mod's network, written to and read from a buffer): the rate budget, the open window, the
 * row named and the request id.
 */
class IntentRulesTest extends ServerTest {
    private static final Pattern WINDOW = Pattern.compile("window (-?\\d+)\\)");

    /** The player (an operator) opens the hub at the block, placed beside them; returns the hub's window id. */
    private int open(String block, String player, String... others) throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join(player + " 4").join(others);
        server.run("hold " + player + " neroeconomy:" + block, "place " + player + " 1 64 1", "use " + player + " 1 64 1", "tick");
        return window();
    }

    private int window() throws Exception {
        Matcher matcher = WINDOW.matcher(Client.screen(server));
        assertTrue(matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    private static void send(int window, HubTab tab, HubAction action, UUID request, UUID row, long a, String text) {
        NeroEconomyNetwork.sendToServer(new HubIntentPayload(window, request, tab, action, row, a, 0, text));
    }

    @Test
    void valueIntentsBeyondTheBurstAreDroppedUntilTheBudgetRefills() throws Exception {
        int window = open("bank_terminal", "Alice", "Bob");
        for (int i = 0; i < 10; i++) {
            send(window, HubTab.WALLET, HubAction.WALLET_PAY, UUID.randomUUID(), null, 1, "Bob");
        }
        assertEquals(6, server.said("Bob").size());
        // Two value intents a second come back.
        Thread.sleep(600);
        send(window, HubTab.WALLET, HubAction.WALLET_PAY, UUID.randomUUID(), null, 1, "Bob");
        assertEquals(List.of("You received 1 credits."), server.said("Bob"));
    }

    @Test
    void anIntentForAnEarlierWindowIsDropped() throws Exception {
        int first = open("bank_terminal", "Carol");
        server.run("close", "use Carol 1 64 1", "tick");
        int second = window();
        send(first, HubTab.WALLET, HubAction.OPEN_TAB, UUID.randomUUID(), null, HubTab.VAULT.ordinal(), "");
        server.run("tick");
        assertTrue(Client.screen(server).contains("\"Wallet\" at"));
        send(second, HubTab.WALLET, HubAction.OPEN_TAB, UUID.randomUUID(), null, HubTab.VAULT.ordinal(), "");
        server.run("tick");
        assertTrue(Client.screen(server).contains("\"Vault: 0 of 54 stacks\""));
    }

    @Test
    void aRowTheServerDidNotListIsRefusedAndARepeatedRequestRunsOnce() throws Exception {
        int window = open("market_board", "Dave");
        server.run("as Dave /eco order buy minecraft:iron_ingot 5 10", "tick 20");
        server.said("Dave");
        // A row id from no page the server built for this player: nothing is cancelled.
        send(window, HubTab.ORDERS, HubAction.ORDER_CANCEL, UUID.randomUUID(), UUID.randomUUID(), 0, "");
        server.run("tick");
        assertEquals(List.of(), server.said("Dave"));
        assertTrue(Client.screen(server).contains("\"Buying Iron Ingot\""));
        // The same request sent twice pauses the rules once.
        server.run("as Dave /eco rule add buy item minecraft:wheat 5 10 100");
        server.said("Dave");
        UUID request = UUID.randomUUID();
        send(window, HubTab.ORDERS, HubAction.RULE_PAUSE_ALL, request, null, 1, "");
        send(window, HubTab.ORDERS, HubAction.RULE_PAUSE_ALL, request, null, 0, "");
        assertEquals(List.of("Paused 1 rules."), server.said("Dave"));
        // The row the page shows is accepted.
        server.run("tick", "press Buying Iron", "press Cancel", "press Cancel");
        assertEquals(List.of("Cancelled."), server.said("Dave"));
    }
}
