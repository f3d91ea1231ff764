// Stand-in for net.minecraftforge.event.server.ServerStartedEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event.server;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class ServerStartedEvent {
    public static EventBus<ServerStartedEvent> BUS = null;
    public MinecraftServer getServer() { return null; }
    protected ServerStartedEvent() {}
}
