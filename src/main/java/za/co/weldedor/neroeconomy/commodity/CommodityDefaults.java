package za.co.weldedor.neroeconomy.commodity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import za.co.weldedor.neroeconomy.api.CommodityApi;
import za.co.weldedor.neroeconomy.platform.Services;
import za.co.weldedor.neroeconomy.sibling.CallerRegistry;
import za.co.weldedor.neroeconomy.sibling.SiblingRules;

/**
 * Sibling mods' code-registered commodities and exclusions. A registration becomes an entry in a
 * one-caller data file at a private source, so it goes through {@link CommodityParser} exactly
 * as a JSON commodity does.
 *
 * <p>A registration whose entry the parser rejects is refused at the call.
 */
public final class CommodityDefaults {

    /** The most commodities, and the most exclusions, one caller holds at once. */
    public static final int MAX_PER_CALLER = 256;

    /** The source namespace the code registrations parse under. */
    public static final String SOURCE_NAMESPACE = "code";

    /**
     * Registrations close once CallerRegistry.GAME closes; after that every call answers TOO_LATE.
     */
    public static final CommodityDefaults GAME = new CommodityDefaults(
            modId -> Services.PLATFORM.isModLoaded(modId),
            () -> CallerRegistry.GAME.closed());

    private final Predicate<String> loaded;
    private final BooleanSupplier closed;
    /** caller → (key → entry), callers sorted so the output order is deterministic. */
    private final Map<String, Map<String, JsonObject>> defaults = new TreeMap<>();
    /** caller → item ids that can never be a commodity. */
    private final Map<String, Set<String>> exclusions = new TreeMap<>();

    /** Tests inject the loaded-mod check; production uses {@link #GAME}. */
    public CommodityDefaults(Predicate<String> loaded, BooleanSupplier closed) {
        this.loaded = loaded;
        this.closed = closed;
    }

    /**
     * Register one caller's default commodity. A key can be registered only once. The entry is
     * parsed now, through the same parser the data files use: a refused entry is refused here,
     * loudly, rather than skipped at load where the caller never sees it.
     */
    public synchronized CommodityApi.Registration register(String caller, CommodityApi.CommoditySpec spec) {
        // The caller is checked before the spec, so a bad or late caller is never told about its
        // key.
        var rejected = callerCheck(caller);
        if (rejected != null) {
            return rejected;
        }
        if (spec == null || !CommodityDefinition.validKey(spec.key())) {
            return CommodityApi.Registration.BAD_KEY;
        }
        // ownKey runs only after the key validated, because it splits on the first ':' and needs
        // one to be there.
        if (!ownKey(caller, spec.key(), true)) {
            return CommodityApi.Registration.FOREIGN_KEY;
        }
        // This may leave an empty map for a caller whose entry is then refused; files() skips
        // those.
        Map<String, JsonObject> mine = defaults.computeIfAbsent(caller, c -> new LinkedHashMap<>());
        // A second registration of the same key is refused, and the first one stays.
        if (mine.containsKey(spec.key())) {
            return CommodityApi.Registration.INVALID;
        }
        if (mine.size() >= MAX_PER_CALLER) {
            return CommodityApi.Registration.TOO_MANY;
        }
        JsonObject entry = entry(spec);
        // Validate the entry as the file path would, so registration and load cannot
        // disagree about what is acceptable.
        var parsed = CommodityParser.parse(sourceOf(caller), entry, CommodityParser.DEFAULT_SPREAD_PERCENT);
        if (!parsed.ok()) {
            return CommodityApi.Registration.INVALID;
        }
        mine.put(spec.key(), entry);
        return CommodityApi.Registration.ACCEPTED;
    }

    /** Exclude one of this caller's item ids from ever being a commodity. */
    public synchronized CommodityApi.Registration exclude(String caller, String key) {
        var rejected = callerCheck(caller);
        if (rejected != null) {
            return rejected;
        }
        if (key == null || !CommodityDefinition.validId(key)) {
            return CommodityApi.Registration.BAD_KEY;
        }
        if (!ownKey(caller, key, false)) {
            return CommodityApi.Registration.FOREIGN_KEY;
        }
        Set<String> mine = exclusions.computeIfAbsent(caller, c -> new LinkedHashSet<>());
        // Re-excluding an id already held is accepted at the cap, because it adds nothing.
        if (!mine.contains(key) && mine.size() >= MAX_PER_CALLER) {
            return CommodityApi.Registration.TOO_MANY;
        }
        mine.add(key);
        return CommodityApi.Registration.ACCEPTED;
    }

    private CommodityApi.Registration callerCheck(String caller) {
        // A malformed or reserved caller is refused even after registrations close.
        if (!SiblingRules.validModId(caller) || SiblingRules.RESERVED.contains(caller)) {
            return CommodityApi.Registration.BAD_CALLER;
        }
        if (closed.getAsBoolean()) {
            return CommodityApi.Registration.TOO_LATE;
        }
        boolean known;
        try {
            known = loaded.test(caller);
        } catch (RuntimeException unknown) {
            known = false; // a loader query that throws counts as not loaded
        }
        if (!known) {
            return CommodityApi.Registration.BAD_CALLER;
        }
        return null;
    }

    /**
     * A caller owns keys in its own namespace — and, for tags, in the shared {@code c}
     * namespace. Anything else is someone else's and refused.
     */
    static boolean ownKey(String caller, String key, boolean isCommodity) {
        // For example, caller "mymod" owns "mymod:ruby" and "#c:gems/ruby", but not
        // "#minecraft:logs" or "othermod:ruby".
        boolean tag = key.startsWith("#");
        if (tag && !isCommodity) {
            return false; // exclusion keys are item ids, never tags
        }
        String id = tag ? key.substring(1) : key;
        // Precondition: the id contains ':'. Without one, substring(0, -1) throws.
        String namespace = id.substring(0, id.indexOf(':'));
        return namespace.equals(caller) || (tag && namespace.equals("c"));
    }

    /**
     * The entry a registration means, built out of the spec so the parser reads it whole. {@code
     * required} is fixed {@code false}.
     */
    static JsonObject entry(CommodityApi.CommoditySpec spec) {
        JsonObject json = new JsonObject();
        boolean tag = spec.key().startsWith("#");
        // For example, "#mymod:gems" becomes "tag": "mymod:gems", and "mymod:ruby" becomes "item":
        // "mymod:ruby".
        json.addProperty(tag ? "tag" : "item", tag ? spec.key().substring(1) : spec.key());
        json.addProperty("reference_price", spec.referencePrice());
        if (spec.commodityClass() != null) {
            json.addProperty("class", spec.commodityClass().key());
        }
        if (spec.npcDailySupply() != null) {
            json.addProperty("npc_daily_supply", spec.npcDailySupply());
        }
        if (spec.npcDailyDemand() != null) {
            json.addProperty("npc_daily_demand", spec.npcDailyDemand());
        }
        if (spec.perAccountDailyBuy() != null) {
            json.addProperty("per_account_daily_buy", spec.perAccountDailyBuy());
        }
        if (spec.perAccountDailySell() != null) {
            json.addProperty("per_account_daily_sell", spec.perAccountDailySell());
        }
        if (spec.elasticity() != null) {
            json.addProperty("elasticity", spec.elasticity());
        }
        if (spec.recovery() != null) {
            json.addProperty("recovery", spec.recovery());
        }
        if (spec.house() != null) {
            json.addProperty("house", spec.house());
        }
        if (spec.sector() != null) {
            json.addProperty("sector", spec.sector());
        }
        // Code registrations are never required entries.
        json.addProperty("required", false);
        return json;
    }

    /** The parser source label for a caller's defaults. */
    public static String sourceOf(String caller) {
        // For example, "mymod" gives "code:mymod".
        return SOURCE_NAMESPACE + ":" + caller;
    }

    /** The defaults as a merge input, sorted by source. */
    public synchronized Map<String, JsonElement> files() {
        // Keyed by source, so the merge sees the callers in a fixed order.
        Map<String, JsonElement> out = new TreeMap<>();
        defaults.forEach((caller, entries) -> {
            if (entries.isEmpty()) {
                return; // a caller whose registrations were all refused holds nothing
            }
            JsonArray list = new JsonArray();
            // Deep copies, so nothing downstream can change the stored entries.
            entries.values().forEach(entry -> list.add(entry.deepCopy()));
            JsonObject file = new JsonObject();
            file.add("commodities", list);
            out.put(sourceOf(caller), file);
        });
        return out;
    }

    /** Whether any caller excluded this item id. */
    public synchronized boolean excluded(String itemId) {
        if (itemId == null) {
            return false;
        }
        // The lookup scans every caller. ownKey already limits each caller to ids in its own
        // namespace.
        for (Set<String> mine : exclusions.values()) {
            if (mine.contains(itemId)) {
                return true;
            }
        }
        return false;
    }
}
