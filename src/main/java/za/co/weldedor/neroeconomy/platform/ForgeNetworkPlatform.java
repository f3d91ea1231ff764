/*
 * Builds one optional, bidirectional play-phase payload channel on Forge and sends payloads over
 * it. register adds every clientbound and serverbound type listed by NeroEconomyNetwork, wrapping
 * each handler so it runs only on its own side, and stores the built channel in a static field
 * that both send methods read.
 */
package za.co.weldedor.neroeconomy.platform;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.payload.PayloadFlow;

import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;

public final class ForgeNetworkPlatform implements NetworkPlatform {
    /**
     * Null until register builds the channel.
     */
    private static Channel<CustomPacketPayload> channel;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void register(Object ignored) {
        // The raw cast widens the flow's payload type to CustomPacketPayload, so every message
        // type can be added to one flow.
        PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow = (PayloadFlow) ChannelBuilder
                .named(Identifier.fromNamespaceAndPath("neroeconomy", "main"))
                .optional()
                .payloadChannel()
                .play()
                .bidirectional();
        NeroEconomyNetwork.clientbound().forEach(value -> registerClientbound(flow, value));
        NeroEconomyNetwork.serverbound().forEach(value -> registerServerbound(flow, value));
        channel = flow.build();
    }

    @Override
    public void registerClient() {
    }

    private static <T extends CustomPacketPayload> void registerClientbound(PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow,
            NeroEconomyNetwork.Clientbound<T> value) {
        // Runs the handler only on the client side; anywhere else the packet is dropped.
        flow.addMain(value.type(), registryCodec(value.codec()), (payload, context) -> {
            if (context.isClientSide()) {
                value.handler().accept(payload);
            }
        });
    }

    private static <T extends CustomPacketPayload> void registerServerbound(PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow,
            NeroEconomyNetwork.Serverbound<T> value) {
        flow.addMain(value.type(), registryCodec(value.codec()), (payload, context) -> {
            // A message without a ServerPlayer sender is ignored; otherwise that sender is handed
            // to the handler along with the payload.
            if (context.getSender() instanceof ServerPlayer player) {
                value.handler().accept(payload, player);
            }
        });
    }

    /**
     * Narrows a codec over any supertype of RegistryFriendlyByteBuf to the exact buffer type
     * addMain takes, since a codec that reads a supertype can read this buffer too.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> StreamCodec<RegistryFriendlyByteBuf, T> registryCodec(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return (StreamCodec<RegistryFriendlyByteBuf, T>) codec;
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Before register has run, sends are silently dropped.
        if (channel != null) {
            channel.send(payload, PacketDistributor.PLAYER.with(player));
        }
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        if (channel != null) {
            channel.send(payload, PacketDistributor.SERVER.noArg());
        }
    }
}
