// Stand-in for za.co.weldedor.nerolandcore.progression.ProgressionGates (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.progression;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ProgressionGates {
    public static boolean isOpen(ServerPlayer player, Identifier gate) { return false; }
    public static void open(MinecraftServer server, UUID player, Identifier gate) { }
    public static void close(MinecraftServer server, UUID player, Identifier gate) { }
    public static boolean isOpen(MinecraftServer server, UUID player, Identifier gate) { return false; }
    protected ProgressionGates() {}
}
