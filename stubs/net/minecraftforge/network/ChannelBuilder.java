// Stand-in for net.minecraftforge.network.ChannelBuilder: starts a named network channel.
package net.minecraftforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.network.payload.PayloadProtocol;

public class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    /** The channel may be missing on the other side. */
    public ChannelBuilder optional() { return this; }

    /** A channel whose messages are payloads written by their stream codecs. */
    public PayloadProtocol<RegistryFriendlyByteBuf, CustomPacketPayload> payloadChannel() {
        return new PayloadProtocol<>(name);
    }
}
