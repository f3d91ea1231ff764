// Stand-in for net.minecraftforge.event.OnDatapackSyncEvent: data is sent to one joining player, or to all (player null) after a reload.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class OnDatapackSyncEvent {
    public static final EventBus<OnDatapackSyncEvent> BUS = EventBus.create(OnDatapackSyncEvent.class);
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }
    public PlayerList getPlayerList() { return playerList; }
}
