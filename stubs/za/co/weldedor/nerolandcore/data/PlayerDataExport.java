// Stand-in for za.co.weldedor.nerolandcore.data.PlayerDataExport (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.data;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.google.gson.*;
import net.minecraft.server.MinecraftServer;

public class PlayerDataExport {
    public static void register(String modId, PlayerDataExport.Exporter exporter) { }
    protected PlayerDataExport() {}
    public interface Exporter {
        JsonElement export(MinecraftServer server, UUID player);
    }
}
