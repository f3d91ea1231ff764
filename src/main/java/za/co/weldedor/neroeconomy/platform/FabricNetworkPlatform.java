/*
 * Connects the packet definitions in NeroEconomyNetwork to Fabric networking. The common register
 * call declares each payload type and codec for both directions and installs server receivers for
 * serverbound packets. registerClient installs receivers for clientbound packets only. Both
 * receiver paths pass the decoded payload to the game's executor (server or client) before the
 * packet's own handler runs.
 */
package za.co.weldedor.neroeconomy.platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;

/**
 * The NeroEconomy wire on Fabric, through the Fabric Networking API -- a thin bridge over the
 * loader-agnostic packet definitions in {@link NeroEconomyNetwork}.
 */
public final class FabricNetworkPlatform implements NetworkPlatform {
    @Override
    public void register(Object ignored) {
        // Clientbound types are only declared with their codec here, because the server sends them
        // but never receives them.
        NeroEconomyNetwork.clientbound().forEach(FabricNetworkPlatform::registerClientboundType);
        // Serverbound packets are declared and also given a server receiver in one step.
        NeroEconomyNetwork.serverbound().forEach(FabricNetworkPlatform::registerServerbound);
    }

    @Override
    public void registerClient() {
        // Only clientbound packets get a receiver on the client; serverbound ones are never
        // received here.
        NeroEconomyNetwork.clientbound().forEach(FabricNetworkPlatform::registerClientReceiver);
    }

    // Generic helpers capture each packet's payload type <T> for the typed Fabric calls.
    private static <T extends CustomPacketPayload> void registerClientboundType(
            NeroEconomyNetwork.Clientbound<T> packet) {
        // Pairing the type id with its codec lets Fabric encode the payload on the server and
        // decode it on the client.
        PayloadTypeRegistry.clientboundPlay().register(packet.type(), packet.codec());
    }

    private static <T extends CustomPacketPayload> void registerServerbound(
            NeroEconomyNetwork.Serverbound<T> packet) {
        PayloadTypeRegistry.serverboundPlay().register(packet.type(), packet.codec());
        ServerPlayNetworking.registerGlobalReceiver(packet.type(), (payload, context) -> {
            // The sending player comes from the receive context, and the handler gets both the
            // payload and that player.
            ServerPlayer player = context.player();
            // Handled on the server thread.
            player.level().getServer().execute(() -> packet.handler().accept(payload, player));
        });
    }

    private static <T extends CustomPacketPayload> void registerClientReceiver(
            NeroEconomyNetwork.Clientbound<T> packet) {
        // The client handler takes only the payload and runs inside context.client().execute.
        ClientPlayNetworking.registerGlobalReceiver(packet.type(),
                (payload, context) -> context.client().execute(() -> packet.handler().accept(payload)));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Sends through Fabric, which encodes the payload with the codec registered for its type.
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Sends from the local client to the server it is connected to.
        ClientPlayNetworking.send(payload);
    }
}
