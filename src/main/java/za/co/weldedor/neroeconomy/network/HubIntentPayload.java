/*
 * Carries one hub action on one tab from the client, with an optional target id, two numbers and a
 * text whose meaning depends on the action, and converts it into the router's Intent. Write and
 * read handle the fields in the same order, and the codec works over a plain FriendlyByteBuf.
 */
package za.co.weldedor.neroeconomy.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubRouter;
import za.co.weldedor.neroeconomy.hub.HubTab;

/** A hub user's intent: one action on one tab. */
public record HubIntentPayload(int containerId, UUID requestId, HubTab tab, HubAction action,
                               UUID target, long a, long b, String text)
        implements CustomPacketPayload {

    public static final Type<HubIntentPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("neroeconomy", "hub_intent"));

    public static final StreamCodec<FriendlyByteBuf, HubIntentPayload> STREAM_CODEC =
            StreamCodec.of(HubIntentPayload::write, HubIntentPayload::read);

    public static void write(FriendlyByteBuf buf, HubIntentPayload payload) {
        buf.writeVarInt(payload.containerId());
        // A null requestId is written as a fixed UUID built from two zero longs, so the receiver
        // gets that UUID rather than null.
        buf.writeUUID(payload.requestId() == null ? new UUID(0L, 0L) : payload.requestId());
        // Tab and action go as ordinals, -1 for null, and are decoded by HubTab.byOrdinal and
        // HubAction.byOrdinal.
        buf.writeVarInt(payload.tab() == null ? -1 : payload.tab().ordinal());
        buf.writeVarInt(payload.action() == null ? -1 : payload.action().ordinal());
        // A presence flag precedes the target, so a null target costs one byte and decodes back to
        // null.
        buf.writeBoolean(payload.target() != null);
        if (payload.target() != null) {
            buf.writeUUID(payload.target());
        }
        buf.writeVarLong(payload.a());
        buf.writeVarLong(payload.b());
        buf.writeUtf(NeroEconomyNetwork.clip(payload.text(), HubRouter.MAX_TEXT), HubRouter.MAX_TEXT);
    }

    public static HubIntentPayload read(FriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        UUID requestId = buf.readUUID();
        HubTab tab = HubTab.byOrdinal(buf.readVarInt());
        HubAction action = HubAction.byOrdinal(buf.readVarInt());
        UUID target = buf.readBoolean() ? buf.readUUID() : null;
        return new HubIntentPayload(containerId, requestId, tab, action, target,
                buf.readVarLong(), buf.readVarLong(), buf.readUtf(HubRouter.MAX_TEXT));
    }

    /**
     * The Intent carries every field of the payload except containerId.
     */
    public HubRouter.Intent intent() {
        return new HubRouter.Intent(requestId, tab, action, target, a, b, text);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
