// Stand-in for net.minecraftforge.network.Channel: a built payload channel. Each message is written through its
// type's codec into a buffer and read back on the other side, where its handler runs on that side's main thread.
package net.minecraftforge.network;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * This stub moves payloads inside one process: each is written to a buffer and read back through
 * the same channel's codecs, with no network between the two sides.
 */
public class Channel<MSG> {
    /** One payload type of the channel. */
    public record Main<B, T>(StreamCodec<B, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) { }

    private final Identifier name;
    private final Map<Identifier, Main<?, ?>> mains;

    public Channel(Identifier name, Map<Identifier, ? extends Main<?, ?>> mains) {
        this.name = name;
        this.mains = Map.copyOf(mains);
    }

    /** To a player: read by the client that plays as that player, if any. To the server: from this client's player. */
    public void send(MSG message, PacketDistributor.PacketTarget target) {
        CustomPacketPayload payload = (CustomPacketPayload) message;
        if (target.distributor == PacketDistributor.PLAYER) {
            ServerPlayer player = (ServerPlayer) target.input;
            RegistryFriendlyByteBuf buffer = encode(player.registryAccess(), payload);
            // A player with no client in this process receives nothing, silently; Forge's channel
            // would send to that player's connection.
            if (ClientPacketListener.of(player) != null) {
                Minecraft.getInstance().execute(() -> receive(buffer, new CustomPayloadEvent.Context(true, null)));
            }
            return;
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send payloads to the server when not in game");
        }
        ServerPlayer player = connection.serverPlayer();
        RegistryFriendlyByteBuf buffer = encode(connection.registryAccess(), payload);
        player.getServer().execute(() -> receive(buffer, new CustomPayloadEvent.Context(false, player)));
    }

    private RegistryFriendlyByteBuf encode(RegistryAccess registries, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(registries);
        CustomPacketPayload.write(buffer, payload, this::codec);
        return buffer;
    }

    @SuppressWarnings("unchecked")
    private void receive(RegistryFriendlyByteBuf buffer, CustomPayloadEvent.Context context) {
        CustomPacketPayload payload = CustomPacketPayload.read(buffer, this::codec);
        ((Main<?, CustomPacketPayload>) main(payload.type().id())).handler().accept(payload, context);
    }

    @SuppressWarnings("unchecked")
    private StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        return (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) main(id).codec();
    }

    private Main<?, ?> main(Identifier id) {
        Main<?, ?> main = mains.get(id);
        if (main == null) {
            throw new IllegalArgumentException("Payload " + id + " is not on channel " + name);
        }
        return main;
    }
}
