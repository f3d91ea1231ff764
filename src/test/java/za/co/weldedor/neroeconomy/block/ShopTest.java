/*
 * Drives the player shop through its screen. Setup writes a data pack tagging dirt as untradeable,
 * places Alice's shop at 2 64 0, gives Bob 500 credits and Alice 10 diamonds, and clears every
 * name's setup output, the client's included. The owner stocks slot 0 by clicking goods in and
 * sets the price with step buttons; another player can only buy, and only the owner may break the
 * shop.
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

/**
 * The player shop through its screen: its placer owns it, stocks it and steps its price; others buy from it.
 * Slot 0 is the offer, 28 the first hotbar slot.
 */
class ShopTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        // The path starts with the pack name "test"; the tag lists dirt as untradeable.
        TestServer.writeDatapack(dir, "test/data/neroeconomy/tags/item/untradeable.json", "{\"values\": [\"minecraft:dirt\"]}");
        server = TestServer.start(dir).run("join Alice", "join Bob", "join Admin 3", "as Admin /eco admin give Bob 500",
                "hold Alice neroeconomy:player_shop", "place Alice 2 64 0", "give Alice diamond 10", "client Alice");
        List.of("Alice", "Bob", "Admin", "console", "client").forEach(server::said);
    }

    @Test
    void theOwnerStocksAndPricesItAndAnotherPlayerBuysOne() throws Exception {
        // Clicks move the hotbar diamonds into the offer; the steps add 11, so the price goes from
        // 1 to 12.
        server.run("use Alice 2 64 0", "click 28", "click 0", "press +10", "press +1");
        String owner = Client.screen(server);
        assertTrue(owner.contains("\"Price: 12 credits\"") && owner.contains("\"In stock: 10\"")
                && owner.contains("button \"Buy One\" (inactive)"), owner);
        // Worked balance for Bob: 500 + 100 - 12 = 588.
        server.run("close", "client Bob", "use Bob 2 64 0", "tick", "press Buy One", "as Bob /eco balance");
        assertEquals(List.of("Bought 1 Diamond for 12 credits.", "Balance: 588 credits"), server.said("Bob"));
        String buyer = Client.screen(server);
        // For a buyer the price buttons are inactive; the bought diamond lands beside his handbook
        // in slot 29.
        assertTrue(buyer.contains("\"In stock: 9\"") && buyer.contains("button \"+1\" (inactive)")
                && buyer.endsWith("[0: 9 minecraft:diamond] [28: 1 neroeconomy:traders_handbook] [29: 1 minecraft:diamond]"), buyer);
    }

    @Test
    void onlyTheOwnerStocksWithTradeableGoodsAndBreaksIt() throws Exception {
        // Alice picks up the dirt from slot 29 and tries to drop it into the offer.
        server.run("give Alice dirt 5", "use Alice 2 64 0", "click 29", "click 0");
        // The offer refuses the tagged dirt, which stays carried while the diamonds remain in slot
        // 28.
        assertTrue(Client.screen(server).endsWith("slots: [28: 10 minecraft:diamond]; carrying 5 minecraft:dirt"));
        // A buyer can neither take the offer nor put goods in.
        server.run("click 29", "click 28", "click 0", "close", "give Bob diamond 1", "client Bob", "use Bob 2 64 0",
                "click 0", "click 29", "click 0");
        // Bob's clicks leave the offer untouched and his diamond still carried.
        assertTrue(Client.screen(server).endsWith(
                "slots: [0: 10 minecraft:diamond] [28: 1 neroeconomy:traders_handbook]; carrying 1 minecraft:diamond"));
        server.said("console");
        // Bob's break is refused; Alice's drops only the shop block.
        server.run("break Bob 2 64 0", "break Alice 2 64 0");
        assertEquals(List.of("Bob may not break neroeconomy:player_shop at 2 64 0",
                "Alice broke neroeconomy:player_shop at 2 64 0; drops: 1 neroeconomy:player_shop"), server.said("console"));
    }
}
