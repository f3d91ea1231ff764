/*
 * Carries a player-shop purchase request from client to server. The codec writes the container id,
 * request UUID, quoted unit price and item id, and reads them back in the same order.
 */
package za.co.weldedor.neroeconomy.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sent when the buyer clicks Purchase in a player shop. It carries no quantity; the quoted unit
 * price is read back as at least one.
 */
public record ShopBuyPayload(int containerId, UUID requestId, long quotedUnitPrice,
        Identifier itemId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ShopBuyPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("neroeconomy", "shop_buy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopBuyPayload> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> write(buf, v),
            ShopBuyPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, ShopBuyPayload v) {
        // The field order here must match read exactly, because the buffer carries no field names.
        buf.writeVarInt(v.containerId); buf.writeUUID(v.requestId); buf.writeVarLong(v.quotedUnitPrice); buf.writeIdentifier(v.itemId);
    }

    private static ShopBuyPayload read(RegistryFriendlyByteBuf buf) {
        // Only decoding clamps the price: a sent 0 or -5 arrives as 1, while a payload built
        // locally keeps its raw value.
        return new ShopBuyPayload(buf.readVarInt(), buf.readUUID(), Math.max(1L, buf.readVarLong()), buf.readIdentifier());
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
