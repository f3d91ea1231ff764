// Stand-in for net.minecraft.client.multiplayer.ClientLevel: the level as the client sees it; it knows the
// players the server has in the same dimension, where they stand.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Other players come from the server's player list on each players() call, not from entity packets
 * as in the game; one RemotePlayer per UUID is reused and moved to the server position.
 */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final Map<UUID, RemotePlayer> others = new HashMap<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    /** This client's player and the other players in this dimension. */
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        ServerPlayer self = connection.serverPlayer();
        if (Minecraft.getInstance().player != null) {
            players.add(Minecraft.getInstance().player);
        }
        for (ServerPlayer player : self.getServer().getPlayerList().getPlayers()) {
            if (player != self && player.level().dimension().equals(dimension())) {
                RemotePlayer seen = others.computeIfAbsent(player.getUUID(),
                        id -> new RemotePlayer(this, id, player.getScoreboardName()));
                Vec3 at = player.position();
                seen.setPos(at.x(), at.y(), at.z());
                players.add(seen);
            }
        }
        return players;
    }

    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    public RegistryAccess registryAccess() { return connection.registryAccess(); }
}
