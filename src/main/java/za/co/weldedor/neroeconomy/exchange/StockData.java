package za.co.weldedor.neroeconomy.exchange;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;

/**
 * The live company list, read from the {@code neroeconomy/stocks/} JSON files
 * of the server's resources.
 */
public final class StockData {
    public static final String DIRECTORY = "neroeconomy/stocks";
    private static final String SUFFIX = ".json";

    /**
     * The server is held weakly, so the cache does not keep a stopped server reachable. A
     * different server instance always triggers a fresh load.
     */
    private static WeakReference<MinecraftServer> loadedFor = new WeakReference<>(null);
    private static StockRegistry registry = StockRegistry.UNAVAILABLE;

    /** One stock file that was rejected, kept for the admin review surface. */
    public record Problem(String id, String word) {
    }

    /**
     * Replaced only after a successful listing, so a failed listing leaves the previous problems
     * visible.
     */
    private static List<Problem> problems = List.of();

    private StockData() {
    }

    /** The files that were rejected at the last load, for the admin review surface. */
    public static synchronized List<Problem> problems(MinecraftServer server) {
        forServer(server);
        return problems;
    }

    /**
     * The live company list, loaded lazily the first time a server asks. When
     * that first read fails the list is {@link StockRegistry#UNAVAILABLE}.
     */
    public static synchronized StockRegistry forServer(MinecraftServer server) {
        if (server == null) {
            return StockRegistry.UNAVAILABLE;
        }
        if (loadedFor.get() != server) {
            // A failed first read leaves the list UNAVAILABLE for this server.
            install(server, load(server.getResourceManager()), StockRegistry.UNAVAILABLE);
        }
        return registry;
    }

    /** Re-read the company data; a failed read keeps the list already loaded for this server. */
    public static synchronized void reload(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // The current list is kept as a fallback only when it belongs to this same server.
        install(server, load(server.getResourceManager()), loadedFor.get() == server ? registry : StockRegistry.UNAVAILABLE);
        // Reconcile only with a known list, and never while the economy is
        // frozen or the exchange is disabled.
        if (registry.available() && !EconomyHealth.frozen() && ExchangeSettings.fromConfig().enabled()) {
            EconomyStore.get(server).exchange().reconcile(registry);
        }
    }

    private static void install(MinecraftServer server, StockRegistry loaded, StockRegistry fallback) {
        registry = loaded != null ? loaded : fallback;
        loadedFor = new WeakReference<>(server);
    }

    private static StockRegistry load(ResourceManager resources) {
        // Insertion order keeps the files in listing order for the parser.
        Map<String, JsonElement> files = new LinkedHashMap<>();
        try {
            Map<Identifier, Resource> found = resources.listResources(DIRECTORY, file -> file.getPath().endsWith(SUFFIX));
            for (Map.Entry<Identifier, Resource> entry : found.entrySet()) {
                String id = stockId(entry.getKey());
                if (id == null) {
                    continue;
                }
                try (BufferedReader reader = entry.getValue().openAsReader()) {
                    files.put(id, JsonParser.parseReader(reader));
                } catch (Exception unreadable) {
                    // An unreadable file is kept as null rather than dropped, so its id still
                    // reaches the parser's problem report.
                    files.put(id, null);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // A broken resource listing must not take the server down: the
            // problem is logged and the caller keeps the companies it had.
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] The stock data files could not be read ({}); the exchange keeps the companies it had.",
                    failure.getClass().getName());
            return null;
        }
        List<Problem> skipped = new ArrayList<>();
        StockRegistry loaded = StockParser.registry(files, (id, problem) -> {
            skipped.add(new Problem(id, problem));
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] Stock data file {} was skipped ({}).", id, problem);
        });
        problems = List.copyOf(skipped);
        NeroEconomyCommon.LOGGER.info("[NeroEconomy] {} companies are listed on the exchange.", loaded.stocks().size());
        return loaded;
    }

    /** The stock id for a resource path under {@link #DIRECTORY}, or null when the path is not a stock file. */
    private static String stockId(Identifier file) {
        String path = file.getPath();
        if (!path.startsWith(DIRECTORY + "/") || !path.endsWith(SUFFIX)) {
            return null;
        }
        // For example, "neroeconomy:neroeconomy/stocks/energy/sun.json" becomes
        // "neroeconomy:energy/sun". Subdirectories keep their slashes.
        return file.getNamespace() + ":" + path.substring(DIRECTORY.length() + 1, path.length() - SUFFIX.length());
    }
}
