// Stand-in for net.neoforged.neoforge.event.OnDatapackSyncEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends net.neoforged.bus.api.Event {
    public ServerPlayer getPlayer() { return null; }
    public PlayerList getPlayerList() { return null; }
    protected OnDatapackSyncEvent() {}
}
