// Stand-in for net.minecraft.server.level.ServerPlayer: a player connected to the server.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private int opLevel;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int opLevel) {
        super(level, name);
        this.server = server;
        this.opLevel = opLevel;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new Inventory(this);
    }

    @Override
    public ServerLevel level() { return (ServerLevel) level; }

    public MinecraftServer getServer() { return server; }

    public void sendSystemMessage(Component message) {
        server.tell(name, message);
    }

    public PermissionSet permissions() { return PermissionSet.ofLevel(opLevel); }
    public void setOpLevel(int opLevel) { this.opLevel = opLevel; }
    public ServerStatsCounter getStats() { return stats; }

    public boolean hasDisconnected() { return disconnected; }
    public void setDisconnected() { disconnected = true; }

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void doCloseContainer() {
        closeContainer();
    }
}
