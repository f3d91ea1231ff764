// Stand-in for za.co.weldedor.nerolandcore.data.PlayerDataExport: per-module exporters combined into one document per player.
package za.co.weldedor.nerolandcore.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class PlayerDataExport {
    private static final Map<String, Exporter> EXPORTERS = new LinkedHashMap<>();

    protected PlayerDataExport() {}

    public static synchronized void register(String modId, PlayerDataExport.Exporter exporter) {
        EXPORTERS.put(modId, exporter);
    }

    /** Host entry point: {modId: that module's export, ...} for one player; an exporter's exception reaches the caller. */
    public static JsonObject export(MinecraftServer server, UUID player) {
        Map<String, Exporter> exporters;
        synchronized (PlayerDataExport.class) {
            exporters = new LinkedHashMap<>(EXPORTERS);
        }
        JsonObject document = new JsonObject();
        exporters.forEach((modId, exporter) -> {
            JsonElement part = exporter.export(server, player);
            document.add(modId, part == null ? JsonNull.INSTANCE : part);
        });
        return document;
    }

    public interface Exporter {
        JsonElement export(MinecraftServer server, UUID player);
    }
}
