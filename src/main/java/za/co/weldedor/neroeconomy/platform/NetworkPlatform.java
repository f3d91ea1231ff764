/*
 * Loader-neutral contract for registering the mod's network channel and sending payloads to one
 * player or to the server.
 */
package za.co.weldedor.neroeconomy.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public interface NetworkPlatform {
    void register(Object bus);

    void registerClient();

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    void sendToServer(CustomPacketPayload payload);
}
