// Stand-in for net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry: the play payload types of each
// direction with their stream codecs, which write a payload into a buffer and read it back.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>("clientbound");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>("serverbound");
    private final String side;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String side) {
        this.side = side;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> id, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is already registered");
        }
    }

    public boolean has(Identifier id) { return codecs.containsKey(id); }

    /** Writes the payload in its wire form, through its type's codec. */
    public void encode(B buffer, CustomPacketPayload payload) {
        CustomPacketPayload.write(buffer, payload, this::codec);
    }

    /** Reads a payload written by encode; the buffer must hold exactly that payload. */
    public CustomPacketPayload decode(B buffer) {
        return CustomPacketPayload.read(buffer, this::codec);
    }

    @SuppressWarnings("unchecked")
    private StreamCodec<B, CustomPacketPayload> codec(Identifier id) {
        StreamCodec<B, CustomPacketPayload> codec = (StreamCodec<B, CustomPacketPayload>) codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered as " + side);
        }
        return codec;
    }
}
