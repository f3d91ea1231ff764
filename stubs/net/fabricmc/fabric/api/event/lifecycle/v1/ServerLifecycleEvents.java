// Stand-in for net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.CloseableResourceManager;

public class ServerLifecycleEvents {
    public static final Event<ServerLifecycleEvents.ServerStarted> SERVER_STARTED = new Event<>();
    public static final Event<ServerLifecycleEvents.ServerStopped> SERVER_STOPPED = new Event<>();
    public static final Event<ServerLifecycleEvents.EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>();
    protected ServerLifecycleEvents() {}
    public interface EndDataPackReload {
        void endDataPackReload(MinecraftServer server, CloseableResourceManager resourceManager, boolean success);
    }
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
