// Stand-in for net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPlayNetworking {
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ClientPlayNetworking.PlayPayloadHandler<T> handler) { return false; }
    public static void send(CustomPacketPayload payload) { }
    protected ClientPlayNetworking() {}
    public interface Context {
        default Minecraft client() { return null; }
    }
    public interface PlayPayloadHandler <T extends CustomPacketPayload> {
        void receive(T payload, ClientPlayNetworking.Context context);
    }
}
