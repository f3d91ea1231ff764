// Stand-in for net.minecraft.commands.CommandSourceStack: who runs a command (a player or the console).
package net.minecraft.commands;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.PermissionSetSupplier;

public class CommandSourceStack implements SharedSuggestionProvider, PermissionSetSupplier {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String name;
    private final PermissionSet permissions;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String name, PermissionSet permissions) {
        this.server = server;
        this.player = player;
        this.name = name;
        this.permissions = permissions;
    }

    /** The server console: op level 4. */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null, "console", PermissionSet.ofLevel(4));
    }

    public ServerPlayer getPlayer() { return player; }
    public MinecraftServer getServer() { return server; }

    @Override
    public PermissionSet permissions() { return permissions; }

    /**
     * The broadcastToAdmins flag is ignored in this stub: the message goes only to this source,
     * unlike the game, which also relays it to other operators when the flag is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        deliver(message.get());
    }

    public void sendFailure(Component message) {
        deliver(message);
    }

    private void deliver(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            server.tell(name, message);
        }
    }

    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList();
    }
}
