// Stand-in for net.neoforged.neoforge.network.PacketDistributor: sends payloads from the server to players.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class PacketDistributor {
    protected PacketDistributor() {}

    /**
     * Only this host's client player receives them, while NeoForge sends to any connected player.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.sendToPlayer(player, more);
        }
    }
}
