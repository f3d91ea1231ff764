// Stand-in for net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerPlayNetworking {
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ServerPlayNetworking.PlayPayloadHandler<T> handler) { return false; }
    public static void send(ServerPlayer player, CustomPacketPayload payload) { }
    protected ServerPlayNetworking() {}
    public interface Context {
        default ServerPlayer player() { return null; }
    }
    public interface PlayPayloadHandler <T extends CustomPacketPayload> {
        void receive(T payload, ServerPlayNetworking.Context context);
    }
}
