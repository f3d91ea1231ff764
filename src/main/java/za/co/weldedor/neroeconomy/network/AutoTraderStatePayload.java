/*
 * Carries the server's snapshot of one container's auto-trader rule and progress to the client,
 * along with today's traded value and its cap. Fields are written in record order and read back in
 * that order, so write and read must change together.
 */
package za.co.weldedor.neroeconomy.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AutoTraderStatePayload(int containerId, boolean hasRule, boolean buys,
                                     boolean tag, String target, long limitPrice, int perDay,
                                     long total, long done, int filledToday, int status, boolean paused,
                                     long budget, long valueToday, long valueCap) implements CustomPacketPayload {
    public static final Type<AutoTraderStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("neroeconomy", "auto_trader_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AutoTraderStatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> write(buf, value),
            buf -> read(buf));

    /**
     * Snapshot for a container with no rule: every rule field is zeroed, empty or false, while the
     * daily value and cap still go through so the client can show them.
     */
    public static AutoTraderStatePayload none(int containerId, long valueToday, long valueCap) {
        return new AutoTraderStatePayload(containerId, false, false, false,
                "", 0, 0, 0, 0, 0, 0, false, 0, valueToday, valueCap);
    }

    private static void write(RegistryFriendlyByteBuf buf, AutoTraderStatePayload value) {
        buf.writeVarInt(value.containerId);
        buf.writeBoolean(value.hasRule);
        buf.writeBoolean(value.buys);
        buf.writeBoolean(value.tag);
        // The target shares AutoTraderPayload's length cap, which read enforces again on decode.
        buf.writeUtf(NeroEconomyNetwork.clip(value.target, AutoTraderPayload.MAX_TARGET_LENGTH),
                AutoTraderPayload.MAX_TARGET_LENGTH);
        buf.writeVarLong(value.limitPrice);
        buf.writeVarInt(value.perDay);
        buf.writeVarLong(value.total);
        buf.writeVarLong(value.done);
        buf.writeVarInt(value.filledToday);
        buf.writeVarInt(value.status);
        buf.writeBoolean(value.paused);
        buf.writeVarLong(value.budget);
        buf.writeVarLong(value.valueToday);
        buf.writeVarLong(value.valueCap);
    }

    /**
     * Arguments evaluate left to right, matching write's order. Every numeric field is floored at
     * zero on decode, so a limitPrice sent as -5 arrives as 0; the booleans and the target pass
     * through unchanged.
     */
    private static AutoTraderStatePayload read(RegistryFriendlyByteBuf buf) {
        return new AutoTraderStatePayload(buf.readVarInt(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(),
                buf.readUtf(AutoTraderPayload.MAX_TARGET_LENGTH),
                Math.max(0L, buf.readVarLong()), Math.max(0, buf.readVarInt()),
                Math.max(0L, buf.readVarLong()), Math.max(0L, buf.readVarLong()),
                Math.max(0, buf.readVarInt()), Math.max(0, buf.readVarInt()),
                buf.readBoolean(), Math.max(0L, buf.readVarLong()),
                Math.max(0L, buf.readVarLong()), Math.max(0L, buf.readVarLong()));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
