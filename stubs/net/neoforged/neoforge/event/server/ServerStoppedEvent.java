// Stand-in for net.neoforged.neoforge.event.server.ServerStoppedEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.event.server;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends net.neoforged.bus.api.Event {
    public MinecraftServer getServer() { return null; }
    protected ServerStoppedEvent() {}
}
