// Stand-in for net.neoforged.neoforge.network.registration.NetworkRegistry: the registered play payloads of one direction.
// Each payload is written through its codec into a buffer and read back on the other side, where its handler runs
// on that side's main thread.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    static final NetworkRegistry CLIENTBOUND = new NetworkRegistry("clientbound");
    static final NetworkRegistry SERVERBOUND = new NetworkRegistry("serverbound");

    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
            IPayloadHandler<? extends CustomPacketPayload> handler) { }

    private final String direction;
    private final Map<Identifier, Entry> entries = new ConcurrentHashMap<>();

    private NetworkRegistry(String direction) {
        this.direction = direction;
    }

    <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (entries.putIfAbsent(type.id(), new Entry(codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered " + direction);
        }
    }

    /** To the client that plays as the player, if any; its handler runs on the client thread. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // NeoForge sends this through the player's own connection; here the payload reaches only a
        // client for which ClientPacketListener.of(player) is not null, and it is read and handled
        // in the same process.
        RegistryFriendlyByteBuf buffer = CLIENTBOUND.encode(player.registryAccess(), payload);
        if (ClientPacketListener.of(player) != null) {
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> CLIENTBOUND.receive(buffer, new IPayloadContext() {
                public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, client::execute); }
                public Player player() { return client.player; }
            }));
        }
    }

    /** From this client's player to the server; its handler runs on the server thread. */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send payloads to the server when not in game");
        }
        ServerPlayer player = connection.serverPlayer();
        RegistryFriendlyByteBuf buffer = SERVERBOUND.encode(connection.registryAccess(), payload);
        // Here the payload is read and handled on the server in the same process; NeoForge sends
        // it over the client's connection instead.
        player.getServer().execute(() -> SERVERBOUND.receive(buffer, new IPayloadContext() {
            public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, player.getServer()::execute); }
            public Player player() { return player; }
        }));
    }

    private RegistryFriendlyByteBuf encode(RegistryAccess registries, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(registries);
        CustomPacketPayload.write(buffer, payload, id -> entry(id).codec());
        return buffer;
    }

    @SuppressWarnings("unchecked")
    private void receive(RegistryFriendlyByteBuf buffer, IPayloadContext context) {
        CustomPacketPayload payload = CustomPacketPayload.read(buffer, id -> entry(id).codec());
        ((IPayloadHandler<CustomPacketPayload>) entry(payload.type().id()).handler()).handle(payload, context);
    }

    private Entry entry(Identifier id) {
        Entry entry = entries.get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered " + direction);
        }
        return entry;
    }
}
