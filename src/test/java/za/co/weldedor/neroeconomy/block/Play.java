package za.co.weldedor.neroeconomy.block;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.client.Client;

/** What a player has open beside console lines: the server's menu, and the tab the client's hub shows. */
final class Play {
    private Play() {}

    static ServerPlayer player(TestServer server, String name) {
        return server.host.player(name);
    }

    static AbstractContainerMenu menu(TestServer server, String name) {
        return player(server, name).containerMenu;
    }

    /** The tab the client's open hub is on: its screen draws the tab's name first, as its title. */
    static String hubTab(TestServer server) throws Exception {
        // The screen's first line quotes its title ("Economy Hub"), the next the first text drawn.
        return Client.screen(server).split("\"")[3];
    }
}
