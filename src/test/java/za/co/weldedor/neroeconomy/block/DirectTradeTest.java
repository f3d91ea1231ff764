package za.co.weldedor.neroeconomy.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.menu.DirectTradeMenu;
import za.co.weldedor.neroeconomy.network.DirectTradePayload;

/** The direct-trade window: slots 0-8 are one's own offer, 9-17 the other's, 45-53 the hotbar. */
class DirectTradeTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.withConfig(dir, "tradeTaxPercent = 10").run("join Alice", "join Bob", "join Admin 3",
                "as Admin /eco admin give Bob 500", "give Alice diamond 5", "hold Alice 2");
        List.of("Alice", "Bob", "Admin").forEach(server::said);
    }

    private void send(String name, DirectTradePayload.Action action, long value) {
        Play.send(server, name, new DirectTradePayload(Play.menu(server, name).containerId, UUID.randomUUID(), action, value));
    }

    private void confirm(String name) {
        send(name, DirectTradePayload.Action.CONFIRM, ((DirectTradeMenu) Play.menu(server, name)).revision());
    }

    @Test
    void shiftRightClickAsksAndBothSidesSwapGoodsForCreditsWithTax() throws Exception {
        server.run("useentity Alice Bob sneak");
        assertEquals(List.of("Trade request sent. It lasts 30 seconds."), server.said("Alice"));
        server.said("Bob");
        server.run("as Bob /trade accept Alice", "slot Alice 46", "slot Alice 0");
        send("Bob", DirectTradePayload.Action.SET_CREDITS, 50);
        confirm("Alice");
        confirm("Bob");
        // Both confirmed: the goods are locked for the countdown, then swapped.
        server.run("tick");
        assertTrue(((DirectTradeMenu) Play.menu(server, "Alice")).locked());
        Thread.sleep(3_100);
        server.run("tick", "inv Bob", "as Alice /eco balance", "as Bob /eco balance");
        assertEquals(List.of("Trade done: you gave 5 items and 0 credits, and got 0 items and 45 credits.",
                "The other player paid 5 credits trade tax.", "Balance: 145 credits"), server.said("Alice"));
        assertEquals(List.of("Trade done: you gave 0 items and 50 credits, and got 5 items and 0 credits.",
                "Balance: 550 credits"), server.said("Bob"));
        assertTrue(server.text("console").endsWith("[1: 5 minecraft:diamond]"));
    }

    @Test
    void withdrawingReopensTheOffersAndCancellingReturnsTheGoods() throws Exception {
        server.run("useentity Alice Bob sneak", "as Bob /trade accept Alice", "slot Alice 46", "slot Alice 0");
        confirm("Alice");
        send("Alice", DirectTradePayload.Action.WITHDRAW, 0);
        confirm("Bob");
        server.run("tick");
        DirectTradeMenu alice = (DirectTradeMenu) Play.menu(server, "Alice");
        assertTrue(!alice.locked() && !alice.confirmedByMe() && alice.confirmedByThem());
        server.said("Alice");
        // Closing either window cancels the trade for both.
        server.run("closemenu Bob", "tick", "inv Alice");
        assertEquals(List.of("Trade cancelled (window closed); 5 items returned."), server.said("Alice"));
        assertTrue(Play.menu(server, "Alice") == null && server.text("console").contains("[1: 5 minecraft:diamond]"));
    }
}
