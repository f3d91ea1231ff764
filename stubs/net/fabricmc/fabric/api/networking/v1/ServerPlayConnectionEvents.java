// Stand-in for net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents: a player's connection is ready
// (joined) or gone (left); the host fires both.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Fabric's class also has an INIT event, which this stub omits.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<ServerPlayConnectionEvents.Join> JOIN = new Event<>();
    public static final Event<ServerPlayConnectionEvents.Disconnect> DISCONNECT = new Event<>();

    private ServerPlayConnectionEvents() {}

    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }

    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }
}
