/*
 * Carries one auto-trader request from the client: an action on the rule of the open container,
 * plus the rule's settings when the action sets them. The codec writes the fields in a fixed order
 * and read takes them back in that same order, so any field added or moved must change both
 * methods together.
 */
package za.co.weldedor.neroeconomy.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AutoTraderPayload(int containerId, UUID requestId, Action action,
                                boolean buy, boolean tag, String target, long limitPrice,
                                int perDay, long total) implements CustomPacketPayload {
    public enum Action { APPLY, PAUSE, RESUME, DELETE }
    public static final int MAX_TARGET_LENGTH = 256;

    public static final Type<AutoTraderPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("neroeconomy", "auto_trader"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AutoTraderPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> write(buf, value),
            buf -> read(buf));

    /**
     * Builds a request with no settings, for actions such as PAUSE that carry only the container,
     * request id and action.
     */
    public static AutoTraderPayload of(int containerId, UUID requestId, Action action) {
        return new AutoTraderPayload(containerId, requestId, action, false, false, "", 0, 0, 0);
    }

    private static void write(RegistryFriendlyByteBuf buf, AutoTraderPayload value) {
        buf.writeVarInt(value.containerId);
        buf.writeUUID(value.requestId);
        // Action travels as its enum ordinal, with -1 for null, so reordering Action changes what
        // every encoded value means; read turns -1 or any out-of-range index into null.
        buf.writeVarInt(value.action == null ? -1 : value.action.ordinal());
        buf.writeBoolean(value.buy);
        buf.writeBoolean(value.tag);
        buf.writeUtf(NeroEconomyNetwork.clip(value.target, MAX_TARGET_LENGTH), MAX_TARGET_LENGTH);
        buf.writeVarLong(value.limitPrice);
        buf.writeVarInt(value.perDay);
        buf.writeVarLong(value.total);
    }

    private static AutoTraderPayload read(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        UUID requestId = buf.readUUID();
        int action = buf.readVarInt();
        Action[] actions = Action.values();
        // Java evaluates these arguments left to right, which keeps the reads in the same order as
        // write.
        return new AutoTraderPayload(containerId, requestId,
                action >= 0 && action < actions.length ? actions[action] : null,
                buf.readBoolean(), buf.readBoolean(), buf.readUtf(MAX_TARGET_LENGTH),
                buf.readVarLong(), buf.readVarInt(), buf.readVarLong());
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
