package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The mod started by the host as Forge starts it: the server jobs, the block guards, the hub's payloads,
 * a data pack reload and the Auto-Trader's item capability all go through Forge's events and services.
 */
class ForgeStartTest extends ServerTest {
    String loader() {
        return "forge";
    }

    @Test
    void theModRunsItsJobsOnThisLoader() throws Exception {
        server = TestServer.start(dir, loader()).run("join Alice", "join Bob", "/eco admin sim");
        assertEquals(List.of("You received a Trader's Handbook."), server.said("Alice"));
        server.said("Bob");
        assertTrue(server.text("console").contains("Not started yet."));
        server.run("tick", "/eco admin sim");
        assertTrue(server.text("console").contains("Last step:"));

        server.run("/eco admin give Alice 500", "as Alice /eco pay Bob 25", "as Alice /eco balance", "as Bob /eco balance");
        assertEquals(List.of("Sent 25 credits.", "Balance: 575 credits"), server.said("Alice"));
        assertEquals(List.of("You received 25 credits.", "Balance: 125 credits"), server.said("Bob"));
        server.said("console");

        // Only the owner breaks a shop or an Auto-Trader; a hopper fills the trader through the item capability.
        server.run("hold Alice neroeconomy:auto_trader", "place Alice 0 64 2", "hold Alice neroeconomy:player_shop",
                "place Alice 1 64 2", "break Bob 0 64 2", "break Bob 1 64 2", "hopper insert 0 64 2 minecraft:diamond 5");
        assertEquals(List.of("Alice placed neroeconomy:auto_trader at 0 64 2", "Alice placed neroeconomy:player_shop at 1 64 2",
                "Bob may not break neroeconomy:auto_trader at 0 64 2", "Bob may not break neroeconomy:player_shop at 1 64 2",
                "A hopper inserted 5 minecraft:diamond into 0 64 2"), server.said("console"));

        // The client's hub asks the server for its page, and the page comes back.
        server.run("hold Alice neroeconomy:bank_terminal", "place Alice 2 64 2", "use Alice 2 64 2", "tick", "screen");
        assertTrue(server.text("client").contains("\"Balance: 575 credits\""));
        server.run("press Stocks and bonds", "screen");
        assertTrue(server.text("client").contains("\"Harvest Co.\""));

        // A data pack added to the world lists a new company once the server reloads.
        TestServer.writeDatapack(dir, "extra/data/neroeconomy/neroeconomy/stocks/copper_mills.json",
                "{\"name\": \"stock.extra.copper_mills\", \"sector\": \"mining\", \"type\": \"steady\", \"start_price\": 20,"
                + " \"volatility\": 2.0, \"drift\": 1.0, \"linked\": []}");
        server.run("as Alice /eco invest list");
        assertFalse(server.text("Alice").contains("neroeconomy:copper_mills"));
        server.run("reload", "as Alice /eco invest list");
        assertTrue(server.text("Alice").contains("(neroeconomy:copper_mills)"));

        // A quest reward opened while the economy was frozen reaches the player on the next join. (The second
        // start marks the world as having a store; without its file the third one starts frozen.)
        server = server.restart();
        server.run("stop");
        Files.delete(server.world().resolve("data/neroeconomy_economy.dat"));
        server = TestServer.start(dir, loader()).run("gate open Carol neroeconomy:hook/fee_waiver",
                "/eco admin health accept", "join Carol", "gate check Carol neroeconomy:hook/fee_waiver");
        assertEquals("gate neroeconomy:hook/fee_waiver for Carol: closed", server.said("console").getLast());
    }
}
