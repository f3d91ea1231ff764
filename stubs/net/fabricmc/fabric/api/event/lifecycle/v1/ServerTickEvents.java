// Stand-in for net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents: Fabric's end-of-server-tick event, fired by the host.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public class ServerTickEvents {
    public static final Event<ServerTickEvents.EndTick> END_SERVER_TICK = new Event<>();
    protected ServerTickEvents() {}
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
