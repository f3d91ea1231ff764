package za.co.weldedor.neroeconomy.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;

/**
 * NeoForge networking registration and dispatch adapter. The adapter owns the loader bus, player
 * cast, and context work queue; common packet semantics stay in {@link NeroEconomyNetwork}.
 */
public final class NeoForgeNetworkPlatform implements NetworkPlatform {
    @Override
    public void register(Object loaderBus) {
        ((IEventBus) loaderBus).addListener(this::onRegister);
    }

    @Override
    public void registerClient() {
    }

    private void onRegister(RegisterPayloadHandlersEvent event) {
        // Channel version "1". optional() lets a connection proceed when the other side lacks this
        // channel.
        PayloadRegistrar registrar = event.registrar("1").optional();
        NeroEconomyNetwork.clientbound().forEach(entry -> registerClientbound(registrar, entry));
        NeroEconomyNetwork.serverbound().forEach(entry -> registerServerbound(registrar, entry));
    }

    private static <T extends CustomPacketPayload> void registerClientbound(
            PayloadRegistrar registrar, NeroEconomyNetwork.Clientbound<T> entry) {
        // enqueueWork runs the handler on the main thread instead of the network thread.
        registrar.playToClient(entry.type(), entry.codec(),
                (payload, context) -> context.enqueueWork(() -> entry.handler().accept(payload)));
    }

    private static <T extends CustomPacketPayload> void registerServerbound(
            PayloadRegistrar registrar, NeroEconomyNetwork.Serverbound<T> entry) {
        // Only a ServerPlayer sender reaches the handler; any other sender drops the payload
        // without a reply.
        registrar.playToServer(entry.type(), entry.codec(), (payload, context) ->
                context.enqueueWork(() -> {
                    Player sender = context.player();
                    if (sender instanceof ServerPlayer player) {
                        entry.handler().accept(payload, player);
                    }
                }));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
