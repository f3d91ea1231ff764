/*
 * Carries one direct-trade step from the client for the trade in the given container: setting the
 * credits offered, confirming, or withdrawing.
 */
package za.co.weldedor.neroeconomy.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DirectTradePayload(int containerId, UUID requestId, Action action, long value) implements CustomPacketPayload {
    /**
     * The action travels as its ordinal, so reordering these constants changes what encoded values
     * mean.
     */
    public enum Action { SET_CREDITS, CONFIRM, WITHDRAW }

    public static final Type<DirectTradePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("neroeconomy", "direct_trade"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DirectTradePayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> write(buf, value),
            buf -> read(buf));

    private static void write(RegistryFriendlyByteBuf buf, DirectTradePayload value) {
        buf.writeVarInt(value.containerId);
        buf.writeUUID(value.requestId);
        // Null is sent as -1; read maps -1 or any index outside Action's range to a null action,
        // and reads value only after the action, matching write's order.
        buf.writeVarInt(value.action == null ? -1 : value.action.ordinal());
        buf.writeVarLong(value.value);
    }

    private static DirectTradePayload read(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        UUID requestId = buf.readUUID();
        int action = buf.readVarInt();
        Action[] values = Action.values();
        return new DirectTradePayload(containerId, requestId,
                action >= 0 && action < values.length ? values[action] : null,
                buf.readVarLong());
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
