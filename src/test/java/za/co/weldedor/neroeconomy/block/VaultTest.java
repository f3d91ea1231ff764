package za.co.weldedor.neroeconomy.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.menu.VaultMenu;

/** The vault, opened from the bank terminal's hub: slots 0-53 are the vault, 54-80 the inventory, 81-89 the hotbar. */
class VaultTest extends ServerTest {
    private void start(String... config) throws Exception {
        server = TestServer.withConfig(dir, config).run("join Alice", "hold Alice neroeconomy:bank_terminal", "place Alice 0 64 2");
        server.said("Alice");
    }

    /** The hub's vault tab at the terminal, then its "Open vault" button. */
    private void openVault() throws Exception {
        server.run("as Alice /eco hub vault", "tick", "press Open Vault");
        assertInstanceOf(VaultMenu.class, Play.menu(server, "Alice"));
        server.said("console");
    }

    @Test
    void itemsPutInByHandStayInTheVault() throws Exception {
        start();
        openVault();
        server.run("give Alice diamond 20", "slot Alice 81", "slot Alice 0", "closemenu Alice", "inv Alice");
        assertEquals(List.of("Alice's inventory: [hand 0: empty]"), server.said("console"));
        openVault();
        server.run("menu Alice");
        assertEquals(List.of("Alice's menu neroeconomy:vault #4 [0: 20 minecraft:diamond] data: 54 0"), server.said("console"));
    }

    @Test
    void slotsPastTheCapTakeNothing() throws Exception {
        start("vaultStacks = 9");
        openVault();
        server.run("give Alice dirt 640");
        for (int slot : new int[] {81, 82, 83, 84, 85, 86, 87, 88, 89, 54}) {
            server.run("quickmove Alice " + slot);
        }
        // A tenth stack finds no room, not even put by hand into a slot past the cap.
        server.run("slot Alice 54", "slot Alice 20", "menu Alice");
        String menu = server.text("console");
        assertTrue(menu.contains("carrying 64 minecraft:dirt [0: 64 minecraft:dirt]") && menu.contains("[8: 64 minecraft:dirt]")
                && !menu.contains("[9: ") && !menu.contains("[20: ") && menu.endsWith("data: 9 0"), menu);
    }
}
