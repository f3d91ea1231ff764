// Stand-in for net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents: Fabric's server lifecycle events (started, stopped, data pack reload), fired by the host.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.CloseableResourceManager;

/**
 * Only three of Fabric's lifecycle events are declared here; the real class also has server
 * starting and stopping events, among others.
 */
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
