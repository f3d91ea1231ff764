// Stand-in for net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayConnectionEvents {
    public static final Event<ServerPlayConnectionEvents.Join> JOIN = new Event<>();
    public static final Event<ServerPlayConnectionEvents.Disconnect> DISCONNECT = new Event<>();
    protected ServerPlayConnectionEvents() {}
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }
}
