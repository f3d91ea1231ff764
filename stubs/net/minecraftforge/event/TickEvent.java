// Stand-in for net.minecraftforge.event.TickEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class TickEvent {
    protected TickEvent() {}
    public static class ClientTickEvent extends TickEvent {
        protected ClientTickEvent() {}
        public static class Post extends TickEvent.ClientTickEvent {
            public static EventBus<TickEvent.ClientTickEvent.Post> BUS = null;
            protected Post() {}
        }
    }
    public static class ServerTickEvent extends TickEvent {
        protected ServerTickEvent() {}
        public record Post (MinecraftServer server) {
            public static EventBus<TickEvent.ServerTickEvent.Post> BUS = null;
        }
    }
}
