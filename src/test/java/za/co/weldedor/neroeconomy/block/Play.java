package za.co.weldedor.neroeconomy.block;

import java.lang.reflect.Field;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.hub.HubSession;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.neroeconomy.menu.EconomyHubMenu;
import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;

/** What a player's client does beside console lines: sends the mod's payloads to the server. */
final class Play {
    private Play() {}

    static ServerPlayer player(TestServer server, String name) {
        return server.host.player(name);
    }

    static AbstractContainerMenu menu(TestServer server, String name) {
        return player(server, name).containerMenu;
    }

    /** The payload arrives at the server from the player, as the mod's registered receiver takes it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void send(TestServer server, String name, CustomPacketPayload payload) {
        for (NeroEconomyNetwork.Serverbound<?> entry : NeroEconomyNetwork.serverbound()) {
            if (entry.type().equals(payload.type())) {
                ((NeroEconomyNetwork.Serverbound) entry).handler().accept(payload, player(server, name));
                return;
            }
        }
        throw new IllegalArgumentException("No receiver for " + payload.type());
    }

    /** The tab the open hub is on. */
    static HubTab hubTab(TestServer server, String name) throws ReflectiveOperationException {
        Field session = EconomyHubMenu.class.getDeclaredField("session");
        session.setAccessible(true);
        return ((HubSession) session.get(menu(server, name))).tab();
    }
}
