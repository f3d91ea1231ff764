package za.co.weldedor.neroeconomy.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.network.ShopBuyPayload;

/**
 * The player shop: its placer owns it, stocks it and steps its price; others buy from it. Menu slot 0 is the
 * offer, 28 the first hotbar slot.
 */
class ShopTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        Path tag = dir.resolve("world/datapacks/test/data/neroeconomy/tags/item/untradeable.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"minecraft:dirt\"]}");
        server = TestServer.start(dir).run("join Alice", "join Bob", "join Admin 3", "as Admin /eco admin give Bob 500",
                "hold Alice neroeconomy:player_shop", "place Alice 2 64 0", "give Alice diamond 10");
        List.of("Alice", "Bob", "Admin", "console").forEach(server::said);
    }

    @Test
    void theOwnerStocksAndPricesItAndAnotherPlayerBuysOne() throws Exception {
        // Menu buttons 3 and 1 step the price by +10 and +1.
        server.run("use Alice 2 64 0", "slot Alice 28", "slot Alice 0", "menubutton Alice 3", "menubutton Alice 1",
                "tick", "menu Alice", "closemenu Alice");
        // Data: owner flag, price (4 slots), balance (4 slots), stock.
        assertTrue(server.text("console").endsWith("[0: 10 minecraft:diamond] data: 1 12 0 0 0 100 0 0 0 10"));
        server.run("use Bob 2 64 0");
        Play.send(server, "Bob", new ShopBuyPayload(Play.menu(server, "Bob").containerId, UUID.randomUUID(), 12,
                Identifier.parse("minecraft:diamond")));
        server.run("tick", "menu Bob", "as Bob /eco balance");
        assertEquals("Bought 1 Diamond for 12 credits.", server.said("Bob").get(0));
        String menu = server.text("console");
        assertTrue(menu.contains("[0: 9 minecraft:diamond]") && menu.endsWith("[29: 1 minecraft:diamond] data: 0 12 0 0 0 588 0 0 0 9"), menu);
    }

    @Test
    void onlyTheOwnerStocksWithTradeableGoodsAndBreaksIt() throws Exception {
        server.run("give Alice dirt 5", "use Alice 2 64 0", "slot Alice 29", "slot Alice 0", "menu Alice",
                "slot Alice 29", "slot Alice 28", "slot Alice 0", "closemenu Alice");
        assertTrue(server.text("console").contains("carrying 5 minecraft:dirt [28: 10 minecraft:diamond]"));
        // A buyer can neither take the offer nor put goods in.
        server.run("give Bob diamond 1", "use Bob 2 64 0", "slot Bob 0", "slot Bob 29", "slot Bob 0", "menu Bob");
        assertTrue(server.text("console").contains("carrying 1 minecraft:diamond [0: 10 minecraft:diamond]"));
        server.run("break Bob 2 64 0", "break Alice 2 64 0");
        assertEquals(List.of("Bob may not break neroeconomy:player_shop at 2 64 0",
                "Alice broke neroeconomy:player_shop at 2 64 0; drops: 1 neroeconomy:player_shop"), server.said("console"));
    }
}
