// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar: registers play payloads with codecs and handlers.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * optional() ignores the flag and returns this registrar, unlike NeoForge, where it lets the other
 * side lack these payloads.
 */
public class PayloadRegistrar {
    /** The payloads may be missing on the other side. */
    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.CLIENTBOUND.register(type, reader, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.SERVERBOUND.register(type, reader, handler);
        return this;
    }
}
