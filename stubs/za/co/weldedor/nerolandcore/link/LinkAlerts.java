// Stand-in for za.co.weldedor.nerolandcore.link.LinkAlerts (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.MinecraftServer;

public class LinkAlerts {
    public void raise(MinecraftServer server, UUID player, LinkAlert alert) { }
    public static LinkAlerts get(MinecraftServer server) { return null; }
    protected LinkAlerts() {}
}
