package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's vault tab and the vault screen it opens at a bank terminal. */
class HubVaultTest extends ServerTest {
    /** Alice stands at a bank terminal with 20 diamonds in her first hotbar slot, on the hub's vault tab. */
    private void open() throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4");
        server.run("hold Alice neroeconomy:bank_terminal", "place Alice 0 64 2", "give Alice diamond 20",
                "use Alice 0 64 2", "tick", "press Your stored goods");
        server.said("console");
    }

    @Test
    void theVaultScreenTakesAndGivesBackGoodsAndLeadsBackToTheHub() throws Exception {
        open();
        server.run("press Open Vault");
        assertTrue(Client.screen(server).contains("sees \"Vault\" (VaultScreen"));
        // Shift-clicking the hotbar stack deposits it; shift-clicking the vault slot takes it back.
        server.run("click 81 shift");
        String vault = Client.screen(server);
        assertTrue(vault.contains("\"1/54 stacks\"") && vault.contains("slots: [0: 20 minecraft:diamond]"), vault);
        server.run("click 0 shift", "inv Alice");
        assertTrue(server.text("console").endsWith("20 minecraft:diamond]"));
        server.run("press Back");
        String hub = Client.screen(server);
        assertTrue(hub.contains("(EconomyHubScreen") && hub.contains("\"Vault: 0 of 54 stacks\""), hub);
    }

    @Test
    void collectTakesTheVaultsGoodsIntoTheInventory() throws Exception {
        open();
        server.run("press Open Vault", "click 81 shift", "press Back", "tick 10");
        String hub = Client.screen(server);
        assertTrue(hub.contains("\"Vault: 1 of 54 stacks\"") && hub.contains("\"x20\""), hub);
        server.run("press Collect Goods", "inv Alice");
        assertEquals(List.of("Alice's inventory: [hand 0: 20 minecraft:diamond]"), server.said("console"));
    }
}
