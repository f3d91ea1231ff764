// Stand-in for net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking: sends the client's payloads
// to the server and runs the client's receivers, on the client thread, for payloads the server sends. Each
// payload goes through its registered StreamCodec into a buffer and is read back from it on the other side.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ClientPlayNetworking.PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().has(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\"");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Written into a buffer and read by the server, which runs its receiver for the client's player. */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(connection.registryAccess());
        PayloadTypeRegistry.serverboundPlay().encode(buffer, payload);
        ServerPlayer player = connection.serverPlayer();
        player.getServer().execute(() -> ServerPlayNetworking.received(player, buffer));
    }

    /** The client side of a payload the server sent: read from the buffer, then given to its receiver. */
    @SuppressWarnings("unchecked")
    public static void received(RegistryFriendlyByteBuf buffer) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(buffer);
            PlayPayloadHandler<CustomPacketPayload> handler =
                    (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
            if (handler != null) {
                handler.receive(payload, () -> client);
            }
        });
    }

    public interface Context {
        Minecraft client();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, ClientPlayNetworking.Context context);
    }
}
