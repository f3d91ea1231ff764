package za.co.weldedor.neroeconomy.commodity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.guard.ArbitrageGuard;
import za.co.weldedor.neroeconomy.guard.GuardBonuses;
import za.co.weldedor.neroeconomy.guard.GuardReport;
import za.co.weldedor.neroeconomy.guard.RecipeReader;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.platform.Services;

/**
 * The running commodity registry — built from the data files and the code defaults on first use
 * for a server and on every reload, then checked by the arbitrage guard. Every answer about the
 * live commodities comes through here.
 */
public final class CommodityData {

    /** The commodity data directory, under {@code data/}. */
    public static final String DIRECTORY = "neroeconomy/commodities";

    /** The arbitrage guard's data directory: the bonuses files. */
    public static final String GUARD_DIRECTORY = "neroeconomy/guard";

    /**
     * Recipes are read like the commodity files: every namespace's data files under this
     * directory.
     */
    private static final String RECIPE_DIRECTORY = "recipe";

    private static final String SUFFIX = ".json";

    /** Items in this tag can never be commodities. */
    public static final TagKey<Item> NEVER_COMMODITY_TAG = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("neroeconomy",
                    CommodityCatalog.NEVER_COMMODITY));

    /** The credit chip's item id. */
    public static final String CREDIT_CHIP_ID = "neroeconomy:credit_chip";

    /**
     * Holds the server the registry was built for without keeping a stopped server alive. A
     * different server, or a collected one, triggers a fresh load in forServer.
     */
    private static WeakReference<MinecraftServer> loadedFor = new WeakReference<>(null);

    /** What the data files declare, before the guard. */
    private static CommodityRegistry base = CommodityRegistry.UNAVAILABLE;

    /** What the Houses act on: the data plus the guard's buy-off and sell-off. */
    private static CommodityRegistry guarded = CommodityRegistry.UNAVAILABLE;

    /** The most recent guard check. */
    private static Check lastCheck = Check.NONE;

    /** The recipes read at the last check. */
    private static RecipeReader.Read lastRecipes;

    /** The guard bonuses read at the last check. */
    private static GuardBonuses lastBonuses = GuardBonuses.NONE;

    private CommodityData() {
    }

    /**
     * The outcome of the most recent arbitrage-guard check — the rules it tripped and the buy-off
     * set it produced. {@link #NONE} before any check has run (no server).
     *
     * @param report         the typed check results
     * @param guardProblems  any data-file problems in the {@code neroeconomy/guard/} bonuses files
     * @param recipesReadable false when the recipes could not be read — the whole set bought off
     */
    public record Check(GuardReport report, List<GuardBonuses.Problem> guardProblems,
            boolean recipesReadable) {
        /**
         * recipesReadable is true here, so "no check yet" never reads as unreadable recipes.
         */
        public static final Check NONE = new Check(GuardReport.NONE, List.of(), true);

        public Check {
            // The record keeps its own copy, so the caller's list cannot change it afterwards.
            guardProblems = List.copyOf(guardProblems);
        }
    }

    /**
     * The registry for this server, built and guard-checked on first use. Returns the guarded
     * registry — the one the Houses act on.
     */
    public static synchronized CommodityRegistry forServer(MinecraftServer server) {
        if (server == null) {
            return CommodityRegistry.UNAVAILABLE;
        }
        // This compares identity. On first use or a new server, a failed load falls back to
        // UNAVAILABLE rather than to another server's commodities.
        if (loadedFor.get() != server) {
            install(server, load(server.getResourceManager()), CommodityRegistry.UNAVAILABLE);
        }
        return guarded;
    }

    /** The reload listener: rebuild the data-file registry from the fresh resources and re-guard. */
    public static synchronized void reload(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // On the same server a failed reload keeps the current data-file registry. On a different
        // server it falls back to UNAVAILABLE.
        install(server, load(server.getResourceManager()),
                loadedFor.get() == server ? base : CommodityRegistry.UNAVAILABLE);
    }

    /**
     * Run the arbitrage guard again on this server's data, apply its answer, and return the
     * result. Only a failed check or unreadable recipes are logged.
     */
    public static synchronized Check check(MinecraftServer server) {
        if (server == null) {
            return Check.NONE;
        }
        // Loads first if needed, so the check runs on this server's data. A first load has already
        // guarded once, with logging.
        forServer(server);
        // A manual check logs only failures, not guard-file problems or a pass.
        guard(server, false);
        return lastCheck;
    }

    /** The last guard check's outcome, without rerunning it. */
    public static synchronized Check lastCheck(MinecraftServer server) {
        if (server == null) {
            return Check.NONE;
        }
        forServer(server);
        return lastCheck;
    }

    /**
     * The keys the guard says the Houses must not buy at these quotes, using the recipes and the
     * bonuses of the last check. Empty without a server or quotes, when the registry is
     * unavailable, or when no recipes have been read.
     */
    public static synchronized Set<String> buyOffAt(MinecraftServer server,
            ArbitrageGuard.Quotes quotes) {
        if (server == null || quotes == null) {
            return Set.of();
        }
        forServer(server);
        var read = lastRecipes;
        // lastRecipes stays null until a guard run has read recipes.
        if (!guarded.available() || read == null) {
            return Set.of();
        }
        // The credit chip counts as redeemable at its value only while redemption is on.
        Map<String, Long> redeemable = EconomyConfig.CREDIT_CHIP_DAILY_LIMIT.get() > 0
                ? Map.of(CREDIT_CHIP_ID, EconomyConfig.CREDIT_CHIP_VALUE.get())
                : Map.of();
        // Unlike guard(), this checks the already-guarded registry at the given quotes, not the
        // data-file registry at reference quotes.
        var report = ArbitrageGuard.check(new ArbitrageGuard.Input(guarded, quotes,
                read.recipes(), read.skipped(), lastBonuses, GAME::tagItems, redeemable,
                EconomyConfig.ARBITRAGE_GUARD_DEPTH.get()));
        return report.buyOff();
    }

    private static void install(MinecraftServer server, CommodityRegistry loaded,
            CommodityRegistry fallback) {
        // A discarded load keeps the previous registry rather than dropping it.
        base = loaded != null ? loaded : fallback;
        // Recorded even when the load failed, so forServer does not retry on every call; only a
        // reload or a new server loads again.
        loadedFor = new WeakReference<>(server);
        guard(server, true);
    }

    private static CommodityRegistry load(ResourceManager manager) {
        var data = read(manager, DIRECTORY);
        // null means the listing itself failed, unlike an empty map, which means no files.
        if (data == null) {
            // The reader itself failed — do not report the reader's failure as the data's.
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] The commodity data files could not be read; "
                    + "the Merchant Houses keep the commodities they had.");
            return null;
        }
        CommodityRegistry loaded;
        try {
            // The code defaults merge in beside the data files.
            loaded = CommodityParser.registry(data, CommodityDefaults.GAME.files(),
                    EconomyConfig.COMMODITY_SPREAD_PERCENT.get(), GAME);
        } catch (RuntimeException | LinkageError failure) {
            // A resolver that throws takes the data with it — the registry keeps what it had.
            NeroEconomyCommon.LOGGER.warn(
                    "[NeroEconomy] The commodity data files could not be resolved ({}); "
                            + "the Merchant Houses keep the commodities they had.",
                    failure.getClass().getName());
            return null;
        }
        for (var problem : loaded.report().problems()) {
            // A negative entry index marks a problem with the whole file rather than one entry.
            if (problem.entry() < 0) {
                NeroEconomyCommon.LOGGER.warn("[NeroEconomy] Commodity data file {} was skipped ({}).",
                        problem.file(), problem.word());
            } else if ("members_excluded".equals(problem.word())) {
                NeroEconomyCommon.LOGGER.warn("[NeroEconomy] Commodity data file {} entry {} names "
                                + "a tag with items that can never be a commodity; they were left out.",
                        problem.file(), problem.entry());
            } else {
                NeroEconomyCommon.LOGGER.warn("[NeroEconomy] Commodity data file {} entry {} "
                                + "was skipped ({}).",
                        problem.file(), problem.entry(), problem.word());
            }
        }
        NeroEconomyCommon.LOGGER.info("[NeroEconomy] {} commodities are loaded.", loaded.commodities().size());
        return loaded;
    }

    /**
     * The namespace-qualified {@code data/} files under a directory — name ↦ JSON, unparsed; the
     * parser reports what is wrong with each one. A file that will not parse is reported back as
     * {@code null} rather than guessed about. {@code null} itself is a read that failed — an
     * unreadable datapack and an empty one must not answer the same way.
     */
    private static Map<String, JsonElement> read(ResourceManager manager, String directory) {
        Map<String, JsonElement> out = new LinkedHashMap<>();
        try {
            // The suffix filter is checked again below, together with the directory prefix, so the
            // substring that builds the name is always in range.
            var found = manager.listResources(directory, id -> id.getPath().endsWith(SUFFIX));
            for (var entry : found.entrySet()) {
                String path = entry.getKey().getPath();
                if (!path.startsWith(directory + "/") || !path.endsWith(SUFFIX)) {
                    continue;
                }
                // For example, namespace "mymod" and path "neroeconomy/commodities/ores/iron.json"
                // give "mymod:ores/iron".
                String name = entry.getKey().getNamespace() + ":"
                        + path.substring(directory.length() + 1, path.length() - SUFFIX.length());
                try (var reader = entry.getValue().openAsReader()) {
                    out.put(name, JsonParser.parseReader(reader));
                } catch (Exception unreadable) {
                    out.put(name, null);
                }
            }
            return out;
        } catch (RuntimeException | LinkageError failure) {
            return null;
        } // a reader that will not run
    }

    /**
     * Run the arbitrage guard: read every recipe, check the rule set, derive the buy-off, and apply
     * it to the data-file registry. Failures are always logged; with {@code warn} (after a load)
     * the guard-file problems and a passing check are logged too.
     */
    private static void guard(MinecraftServer server, boolean warn) {
        // Without a data-file registry there is nothing to guard: the guarded registry is
        // unavailable too, and no check is recorded.
        if (!base.available()) {
            guarded = base;
            lastCheck = Check.NONE;
            return;
        }
        var recipes = read(server.getResourceManager(), RECIPE_DIRECTORY);
        var guardFiles = read(server.getResourceManager(), GUARD_DIRECTORY);
        if (recipes == null) {
            // The recipes could not be read: nothing on the arbitrage path may resume without
            // the guard having run — the Houses buy nothing until a reload succeeds.
            Set<String> all = new TreeSet<>();
            // Every commodity key, sorted. All are bought off and none are sold off.
            for (CommodityDefinition c : base.commodities()) {
                all.add(c.key());
            }
            guarded = base.guarded(all, Set.of());
            // The report lists every key as bought off. recipesReadable false tells it apart from
            // a failed rule check.
            lastCheck = new Check(new GuardReport(List.of(), all, Set.of(),
                    base.commodities().size(), 0, 0, 0, 0), List.of(), false);
            // Not a clean clear: say the recipes themselves were unreadable, not the rules.
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] The recipes could not be read, so "
                    + "the arbitrage guard could not run: the Merchant Houses buy nothing "
                    + "until a reload succeeds.");
            return;
        }
        // A guard directory that could not be read falls back to no bonuses.
        var bonuses = guardFiles == null ? GuardBonuses.NONE : GuardBonuses.parse(guardFiles);
        if (warn) {
            for (var problem : bonuses.problems()) {
                NeroEconomyCommon.LOGGER.warn("[NeroEconomy] Guard data file {} has a part "
                        + "that was skipped ({}).", problem.file(), problem.word());
            }
        }
        var read = RecipeReader.readAll(recipes);
        // Kept so buyOffAt can rerun the guard at other quotes without reading the recipes again.
        lastRecipes = read;
        lastBonuses = bonuses;
        // The credit chip counts as redeemable at its value only while redemption is on.
        Map<String, Long> redeemable = EconomyConfig.CREDIT_CHIP_DAILY_LIMIT.get() > 0
                ? Map.of(CREDIT_CHIP_ID, EconomyConfig.CREDIT_CHIP_VALUE.get())
                : Map.of();
        var report = ArbitrageGuard.check(new ArbitrageGuard.Input(base,
                ArbitrageGuard.Quotes.REFERENCE, read.recipes(), read.skipped(), bonuses,
                GAME::tagItems, redeemable, EconomyConfig.ARBITRAGE_GUARD_DEPTH.get()));
        // Apply the guard's answer to buying and to selling.
        guarded = base.guarded(report.buyOff(), report.sellOff());
        lastCheck = new Check(report, bonuses.problems(), true);
        if (report.passed()) {
            if (warn) {
                NeroEconomyCommon.LOGGER.info("[NeroEconomy] The arbitrage guard passed: {} "
                                + "commodities, {} recipes read, {} skipped, {} chains checked.",
                        report.commodities(), report.recipesRead(), report.recipesSkipped(),
                        report.chainsChecked());
            }
        } else {
            // Failures are logged whatever warn says.
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] The arbitrage guard found {} problems "
                            + "in the commodity data. The Merchant Houses stop buying {} commodities "
                            + "and stop selling {} until the data is fixed; /eco admin reload-check "
                            + "lists them.", report.failures().size(), report.buyOff().size(),
                    report.sellOff().size());
        }
    }

    /** The live registry's view of the loaded game, for the guard's item rule. */
    private static final CommodityCatalog GAME = new CommodityCatalog() {
        @Override
        public boolean modLoaded(String modId) {
            return Services.PLATFORM.isModLoaded(modId);
        }

        @Override
        public boolean itemKnown(String itemId) {
            // A malformed id parses to null and counts as unknown.
            Identifier identifier = itemId == null ? null : Identifier.tryParse(itemId);
            Item item = identifier == null ? null : BuiltInRegistries.ITEM.getOptional(identifier).orElse(null);
            // Air never counts as a known item.
            return item != null && item != Items.AIR;
        }

        @Override
        public Collection<String> tagItems(String tagId) {
            Identifier identifier = tagId == null ? null : Identifier.tryParse(tagId);
            if (identifier == null) {
                return List.of();
            }
            try {
                List<String> members = new ArrayList<>();
                // A tag that is not bound answers no members rather than failing.
                BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, identifier)).ifPresent(named -> {
                    for (Holder<Item> item : named) {
                        members.add(BuiltInRegistries.ITEM.getKey(item.value()).toString());
                    }
                });
                return members;
            } catch (RuntimeException unbound) {
                return List.of(); // no tag registry is bound (outside a running game)
            }
        }

        @Override
        public String refusal(String itemId) {
            // Checked by id before any registry lookup, so the chip is refused even where the
            // registry cannot resolve it.
            if (CREDIT_CHIP_ID.equals(itemId)) {
                return CommodityCatalog.CREDIT_CHIP;
            }
            Identifier identifier = itemId == null ? null : Identifier.tryParse(itemId);
            Holder<Item> item = identifier == null ? null : BuiltInRegistries.ITEM.get(identifier).orElse(null);
            if (item == null) {
                return null; // unknown to this game — the item rule refuses it, not this one
            }
            // Untradeable takes precedence over never-commodity when an item is both.
            if (item.is(MarketSavedData.UNTRADEABLE)) {
                return CommodityCatalog.UNTRADEABLE;
            }
            // Items a sibling mod excluded through code.
            if (CommodityDefaults.GAME.excluded(itemId)) {
                return CommodityCatalog.NEVER_COMMODITY;
            }
            return item.is(NEVER_COMMODITY_TAG) ? CommodityCatalog.NEVER_COMMODITY : null;
        }
    };
}
