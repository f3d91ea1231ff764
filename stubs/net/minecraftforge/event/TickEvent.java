// Stand-in for net.minecraftforge.event.TickEvent: the client's and the server's tick events.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class TickEvent {
    protected TickEvent() {}

    public static class ClientTickEvent extends TickEvent {
        protected ClientTickEvent() {}

        /** After each client tick. */
        public static class Post extends TickEvent.ClientTickEvent {
            public static final EventBus<TickEvent.ClientTickEvent.Post> BUS = EventBus.create(TickEvent.ClientTickEvent.Post.class);
        }
    }

    public static class ServerTickEvent extends TickEvent {
        protected ServerTickEvent() {}

        /** After each server tick. */
        public record Post(MinecraftServer server) {
            public static final EventBus<TickEvent.ServerTickEvent.Post> BUS = EventBus.create(TickEvent.ServerTickEvent.Post.class);
        }
    }
}
