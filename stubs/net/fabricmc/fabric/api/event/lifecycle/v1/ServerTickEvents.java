// Stand-in for net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public class ServerTickEvents {
    public static final Event<ServerTickEvents.EndTick> END_SERVER_TICK = new Event<>();
    protected ServerTickEvents() {}
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
