// Stand-in for net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: sends payloads to a player's client
// and runs the server's receivers for payloads a client sends. Each payload goes through its registered
// StreamCodec into a buffer and is read back from it on the other side.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ServerPlayNetworking.PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\"");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Written into a buffer for the player's client; the client reads it if one plays as that player. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(player.registryAccess());
        PayloadTypeRegistry.clientboundPlay().encode(buffer, payload);
        ClientPacketListener client = ClientPacketListener.of(player);
        if (client != null) {
            ClientPlayNetworking.received(buffer);
        }
    }

    /** The server side of a payload a client sent: read from the buffer, then given to its receiver. */
    @SuppressWarnings("unchecked")
    public static void received(ServerPlayer player, RegistryFriendlyByteBuf buffer) {
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(buffer);
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, () -> player);
        }
    }

    public interface Context {
        ServerPlayer player();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, ServerPlayNetworking.Context context);
    }
}
