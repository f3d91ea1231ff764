package za.co.weldedor.neroeconomy.house;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;

/**
 * Loads the Merchant Houses from datapacks, and hands out the server's live copy.
 *
 * <p>Datapacks add {@code .json} files under {@code data/<namespace>/neroeconomy/houses/};
 * {@link HouseParser} turns the files into a registry. A file that fails its format is reported
 * and skipped on its own.
 */
public final class HouseData {

    /** The datapack directory holding the House definitions. */
    public static final String DIRECTORY = "neroeconomy/houses";

    private static final String SUFFIX = ".json";

    /**
     * A weak reference, so the cached Houses never keep a stopped server in memory on their own.
     */
    private static WeakReference<MinecraftServer> loadedFor = new WeakReference<>(null);
    private static HouseRegistry houses = HouseRegistry.DEFAULT;

    private HouseData() {}

    /**
     * The Houses a server reads from: loaded from its data files on first use of each server, or
     * the built-in Houses if that load failed. Parsed once per server or reload rather than once
     * per call.
     */
    public static synchronized HouseRegistry forServer(MinecraftServer server) {
        if (server == null) {
            return HouseRegistry.DEFAULT;
        }
        // Identity check: a new server instance, or a collected reference, loads again. A failed
        // first load still records the server, so DEFAULT is served until reload().
        if (loadedFor.get() != server) {
            install(server, load(server.getResourceManager()), HouseRegistry.DEFAULT);
        }
        return houses;
    }

    /**
     * Rebuild the Houses from the server's data files, then the bounty table. A failed load keeps
     * what is running when it was loaded for this same server.
     */
    public static synchronized void reload(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // A failed read keeps what is running — but only when those Houses were loaded for this
        // server.
        install(
                server,
                load(server.getResourceManager()),
                loadedFor.get() == server ? houses : HouseRegistry.DEFAULT);
        // The bounty table reloads together with the Houses.
        BountyData.reload(server);
    }

    private static void install(
            MinecraftServer server, HouseRegistry loaded, HouseRegistry fallback) {
        // A null from load() keeps the fallback; any parsed registry replaces what was running.
        houses = loaded != null ? loaded : fallback;
        loadedFor = new WeakReference<>(server);
    }

    /**
     * @return the registry, or {@code null} when the house files themselves could not be read
     *     (the caller then keeps its fallback)
     */
    private static HouseRegistry load(ResourceManager resources) {
        // Parse failures are contained per file by HouseParser.registry; what can still throw here
        // is the datapack listing.
        Map<String, JsonElement> files = new LinkedHashMap<>();
        try {
            Map<Identifier, Resource> found =
                    resources.listResources(DIRECTORY, id -> id.getPath().endsWith(SUFFIX));
            for (Map.Entry<Identifier, Resource> file : found.entrySet()) {
                String path = file.getKey().getPath();
                // Guards the substring below, which assumes the directory prefix and the suffix.
                if (!path.startsWith(DIRECTORY + "/") || !path.endsWith(SUFFIX)) {
                    continue;
                }
                // For example, namespace "pack" and path "neroeconomy/houses/guild.json" give
                // "pack:guild".
                String id = file.getKey().getNamespace() + ":"
                        + path.substring(DIRECTORY.length() + 1, path.length() - SUFFIX.length());
                try (BufferedReader reader = file.getValue().openAsReader()) {
                    files.put(id, JsonParser.parseReader(reader));
                } catch (Exception ignored) {
                    // Unreadable, not invisible: the null parses to a named problem below.
                    files.put(id, null);
                }
            }
        } catch (RuntimeException | LinkageError failed) {
            // Contain at the boundary and keep what is running.
            NeroEconomyCommon.LOGGER.warn(
                    "[NeroEconomy] The Merchant House data files could not be read; the Houses stay as they were.");
            return null;
        }
        // HouseParser.registry runs outside the try, so nothing it throws is caught here.
        HouseRegistry loaded = HouseParser.registry(files);
        for (HouseRegistry.Problem problem : loaded.problems()) {
            NeroEconomyCommon.LOGGER.warn(
                    "[NeroEconomy] Merchant House data file {} was skipped ({}).",
                    problem.file(), problem.word());
        }
        // Logged on every successful load, including one that yields no Houses.
        NeroEconomyCommon.LOGGER.info(
                "[NeroEconomy] {} Merchant Houses are loaded.", loaded.houses().size());
        return loaded;
    }
}
