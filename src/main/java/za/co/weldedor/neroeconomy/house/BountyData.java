package za.co.weldedor.neroeconomy.house;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;

/**
 * Loads the system bounties from datapacks, and gives them back as a playable {@link BountyTable}.
 */
public final class BountyData {

    /** The datapack directory holding the bounty data files. */
    public static final String DIRECTORY = "neroeconomy/bounties";

    private static final String SUFFIX = ".json";

    /**
     * A weak reference, so this cache never holds a stopped server in memory on its own; once that
     * server is collected, get() returns null and the next call loads again.
     */
    private static WeakReference<MinecraftServer> loadedFor = new WeakReference<>(null);
    private static BountyTable table = BountyTable.EMPTY;

    private BountyData() {}

    /**
     * The playable bounty table for a server. Parse and gate against the live entity registry run
     * once per server or reload rather than once per step; if loading failed the table is empty and
     * no bounty is posted.
     */
    public static synchronized BountyTable forServer(MinecraftServer server) {
        if (server == null) {
            return BountyTable.EMPTY;
        }
        // Identity, not equality: a different server instance, or a collected reference, loads
        // afresh. A failed first load still records the server, so later calls return EMPTY
        // instead of retrying; only reload() reads the files again.
        if (loadedFor.get() != server) {
            // First use of this server: load once.
            install(server, load(server.getResourceManager()), BountyTable.EMPTY);
        }
        return table;
    }

    /**
     * Rebuild the bounty table from the server's data files; called beside the house reload. A
     * failed load KEEPS the previous table when it was loaded for this same server.
     */
    public static synchronized void reload(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // On a failed read, keep what is running for this server; otherwise fall back to empty.
        install(server, load(server.getResourceManager()),
                loadedFor.get() == server ? table : BountyTable.EMPTY);
    }

    private static void install(
            MinecraftServer server, BountyTable loaded, BountyTable fallback) {
        // A null from load() means the listing itself failed, and only then is the fallback used.
        // A parsed table, even an empty one, always replaces what was running.
        table = loaded != null ? loaded : fallback;
        loadedFor = new WeakReference<>(server);
    }

    /**
     * The hostile gate: a bounty may only target a mob of category monster that exists in the
     * server's registries.
     */
    static boolean hostile(String entity) {
        Identifier id = Identifier.tryParse(entity);
        if (id == null) {
            return false;
        }
        // An id that is not registered yields null and is refused, so a bounty for a mob the game
        // lacks is dropped rather than posted.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        return type != null && type.getCategory() == MobCategory.MONSTER;
    }

    private static BountyTable load(ResourceManager resources) {
        // Parse failures are contained per file by BountyTable.parse; a listing failure returns
        // null so the caller keeps its fallback.
        Map<String, JsonElement> files = new LinkedHashMap<>();
        try {
            Map<Identifier, Resource> found =
                    resources.listResources(DIRECTORY, id -> id.getPath().endsWith(SUFFIX));
            for (Map.Entry<Identifier, Resource> file : found.entrySet()) {
                String path = file.getKey().getPath();
                // Guards the substring below, which assumes the directory prefix and suffix are
                // present.
                if (!path.startsWith(DIRECTORY + "/") || !path.endsWith(SUFFIX)) {
                    continue;
                }
                // For example, namespace "pack" and path "neroeconomy/bounties/caves.json" give
                // the id "pack:caves".
                String id = file.getKey().getNamespace() + ":"
                        + path.substring(DIRECTORY.length() + 1, path.length() - SUFFIX.length());
                try (BufferedReader reader = file.getValue().openAsReader()) {
                    files.put(id, JsonParser.parseReader(reader));
                } catch (Exception ignored) {
                    // One unreadable file must not hide its neighbours: a null parses as
                    // unreadable, so it is reported by name instead of vanishing.
                    files.put(id, null);
                }
            }
            // The hostile gate runs after parse() has capped the table at MAX_ENTRIES. Gated-out
            // entries are dropped silently, and the table can then hold fewer than 64 even when
            // more hostile entries exist.
            BountyTable parsed = BountyTable.parse(files).filter(BountyData::hostile);
            for (BountyTable.Problem problem : parsed.problems()) {
                NeroEconomyCommon.LOGGER.warn(
                        "[NeroEconomy] Bounty data file {} was skipped ({}).",
                        problem.file(), problem.word());
            }
            return parsed;
        } catch (RuntimeException | LinkageError failed) {
            // Contain at the boundary and keep what is running.
            NeroEconomyCommon.LOGGER.warn(
                    "[NeroEconomy] The bounty data files could not be read; the bounties stay as they were.");
            // Null tells install() to keep the fallback table.
            return null;
        }
    }
}
