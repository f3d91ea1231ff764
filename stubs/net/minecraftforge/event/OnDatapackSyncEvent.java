// Stand-in for net.minecraftforge.event.OnDatapackSyncEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class OnDatapackSyncEvent {
    public static EventBus<OnDatapackSyncEvent> BUS = null;
    public ServerPlayer getPlayer() { return null; }
    public PlayerList getPlayerList() { return null; }
    protected OnDatapackSyncEvent() {}
}
