// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload: a mod's payload, named by its type
// id. Its wire form, which each loader's channel uses, is the type id followed by the payload through its codec.
package net.minecraft.network.protocol.common.custom;

import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    CustomPacketPayload.Type<? extends CustomPacketPayload> type();

    /** Writes the payload's type id, then the payload through the codec registered for that id. */
    @SuppressWarnings("unchecked")
    static <B extends FriendlyByteBuf> void write(B buffer, CustomPacketPayload payload,
            Function<Identifier, ? extends StreamCodec<? super B, ? extends CustomPacketPayload>> codecs) {
        buffer.writeIdentifier(payload.type().id());
        ((StreamCodec<B, CustomPacketPayload>) codecs.apply(payload.type().id())).encode(buffer, payload);
    }

    /** Reads a payload written by write; the buffer must hold exactly that payload. */
    static <B extends FriendlyByteBuf> CustomPacketPayload read(B buffer,
            Function<Identifier, ? extends StreamCodec<? super B, ? extends CustomPacketPayload>> codecs) {
        Identifier id = buffer.readIdentifier();
        CustomPacketPayload payload = codecs.apply(id).decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than expected, found " + buffer.readableBytes()
                    + " bytes extra");
        }
        return payload;
    }

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
