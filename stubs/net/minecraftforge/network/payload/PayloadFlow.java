// Stand-in for net.minecraftforge.network.payload.PayloadFlow: the payload types of a channel, each with its codec and handler.
package net.minecraftforge.network.payload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;

public class PayloadFlow<B, P> {
    private final Identifier name;
    private final Map<Identifier, Channel.Main<B, ?>> mains = new LinkedHashMap<>();

    PayloadFlow(Identifier name) {
        this.name = name;
    }

    public <T extends CustomPacketPayload> PayloadFlow<B, P> addMain(CustomPacketPayload.Type<T> type, StreamCodec<B, T> codec,
            BiConsumer<T, CustomPayloadEvent.Context> handler) {
        if (mains.putIfAbsent(type.id(), new Channel.Main<>(codec, handler)) != null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already on channel " + name);
        }
        return this;
    }

    /** The channel with the payload types added so far. */
    public Channel<P> build() {
        return new Channel<>(name, mains);
    }
}
