package za.co.weldedor.neroeconomy.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.network.AutoTraderPayload;

/** The Auto-Trader: slots 0-8 take stock, 9-17 collect what it bought; 45-53 are the hotbar. */
class AutoTraderTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(dir).run("join Alice", "join Bob", "join Admin 3", "as Admin /eco admin give Bob 500",
                "as Admin /eco admin give Alice 500", "hold Alice neroeconomy:auto_trader", "place Alice 0 64 2");
        List.of("Alice", "Bob", "Admin", "console").forEach(server::said);
    }

    private void apply(boolean buy, long price, int perDay, long total) {
        Play.send(server, "Alice", new AutoTraderPayload(Play.menu(server, "Alice").containerId, UUID.randomUUID(),
                AutoTraderPayload.Action.APPLY, buy, false, "minecraft:diamond", price, perDay, total));
    }

    @Test
    void itIsClaimedByItsPlacerAndSellsItsStockThroughTheOrderBook() throws Exception {
        // Only the owner opens it.
        server.run("use Bob 0 64 2", "hopper insert 0 64 2 diamond 5", "use Alice 0 64 2", "menu Alice");
        assertTrue(Play.menu(server, "Bob") == null && server.said("console").contains(
                "Alice's menu neroeconomy:auto_trader #1 [0: 5 minecraft:diamond] data: 600 0 0 0"));
        apply(false, 10, 5, 5);
        // The rule lists the stock as ticks pass; a buyer takes it from the book.
        server.run("tick 30", "as Bob /eco order buy minecraft:diamond 5 10", "tick", "menu Alice");
        assertEquals("Bought 5 Diamond right away for 50 credits.", server.said("Bob").get(0));
        assertTrue(server.text("console").endsWith("Alice's menu neroeconomy:auto_trader #1 data: 599 0 0 0"));
    }

    @Test
    void itBuysIntoItsOutputsWhichAloneAHopperTakesAndOnlyItsOwnerBreaksIt() throws Exception {
        server.run("use Alice 0 64 2");
        apply(true, 10, 5, 100);
        server.run("hopper insert 0 64 2 diamond 2", "give Bob diamond 5", "hold Bob 1", "as Bob /eco order sell 10 5",
                "tick 30", "menu Alice", "hopper extract 0 64 2 diamond 9", "break Bob 0 64 2", "break Alice 0 64 2");
        assertEquals(List.of("A hopper inserted 2 minecraft:diamond into 0 64 2",
                "Alice's menu neroeconomy:auto_trader #1 [0: 2 minecraft:diamond] [9: 5 minecraft:diamond] data: 500 0 0 0",
                "A hopper extracted 5 minecraft:diamond from 0 64 2",
                "Bob may not break neroeconomy:auto_trader at 0 64 2",
                "Alice broke neroeconomy:auto_trader at 0 64 2; drops: 2 minecraft:diamond, 1 neroeconomy:auto_trader"),
                server.said("console").subList(1, 6));
    }

    @Test
    void itKeepsItsStockAndOwnerOverARestart() throws Exception {
        server.run("hopper insert 0 64 2 diamond 5");
        server = server.restart().run("join Alice", "join Bob", "use Alice 0 64 2", "menu Alice", "break Bob 0 64 2");
        assertEquals(List.of("Alice used neroeconomy:auto_trader at 0 64 2: SUCCESS",
                "Alice's menu neroeconomy:auto_trader #1 [0: 5 minecraft:diamond] data: 600 0 0 0",
                "Bob may not break neroeconomy:auto_trader at 0 64 2"), server.said("console"));
    }
}
