package za.co.weldedor.neroeconomy.commodity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import za.co.weldedor.neroeconomy.api.CommodityClass;

/**
 * Reads the commodity catalogue out of data files.
 *
 * <p>{@link #parse} maps a file id and decoded JSON to a {@link CommodityDefinition}
 * or a refusal keyword. A bad entry is a string here, never an exception.
 *
 * <p>A file's shape:
 * <pre>
 * {
 *   "commodities": [
 *     { "item": "minecraft:iron_ingot", "class": "staple",
 *       "reference_price": 100, "spread_percent": 10 },
 *     { "tag": "minecraft:logs", "class": "staple",
 *       "reference_price": 16, "spread_percent": 12 }
 *   ]
 * }
 * </pre>
 *
 * <p>{@code spread_percent} is converted to {@link CommodityDefinition#spreadBps()}
 * here, so math downstream works in integer basis points.
 */
public final class CommodityParser {

    /** The spread applied when a definition names none: 10%. */
    public static final double DEFAULT_SPREAD_PERCENT = 10D;

    /** The most entries one file may carry. */
    public static final int MAX_ENTRIES_PER_FILE = 1024;

    /**
     * A file holding this key is a list of entries. Without it, the whole object is read as one
     * entry.
     */
    private static final String LIST = "commodities";
    /**
     * These are all the fields an entry may carry. Any other key refuses the entry, so a misspelt
     * field is reported rather than silently defaulted.
     */
    private static final Set<String> FIELDS = Set.of(
            "item", "tag", "reference_price", "npc_daily_supply", "npc_daily_demand",
            "per_account_daily_buy", "per_account_daily_sell", "elasticity", "recovery",
            "spread_percent", "class", "house", "sector", "required", "enabled");

    private CommodityParser() {
    }

    /**
     * One commodity as the file read it.
     *
     * @param definition the commodity, or null when the file refused it
     * @param problem    the keyword the file refused, or null when it parsed
     */
    public record Parsed(CommodityDefinition definition, String problem) {
        public boolean ok() {
            return definition != null;
        }
    }

    /** The result of reading one file. */
    public record ParsedFile(
            List<CommodityDefinition> definitions,
            List<Integer> entries,
            List<CommodityRegistry.Problem> problems) {
    }

    /** A refusal with the given keyword. */
    private static Parsed refused(String problem) {
        return new Parsed(null, problem);
    }

    /**
     * Read one file. A file carrying a "commodities" list yields several definitions,
     * entry by entry - one bad entry is a problem, not an exception, and it does not
     * take its neighbours down; a bare entry object yields one.
     *
     * @param file             the data file's id
     * @param json             the decoded content
     * @param defaultSpreadPct the spread given to any entry that names none, as a percent
     */
    public static ParsedFile parseFile(
            String file, JsonElement json, double defaultSpreadPct) {
        List<CommodityDefinition> good = new ArrayList<>();
        List<Integer> places = new ArrayList<>();
        List<CommodityRegistry.Problem> problems = new ArrayList<>();
        // Whole-file problems use entry -1. String.valueOf keeps a null file id reportable, as
        // "null".
        if (!CommodityDefinition.validId(file)) {
            problems.add(new CommodityRegistry.Problem(String.valueOf(file), -1, "bad_id"));
        } else if (json == null || !json.isJsonObject()) {
            problems.add(new CommodityRegistry.Problem(file, -1, "not_an_object"));
        } else if (!json.getAsJsonObject().has(LIST)) {
            // A bare entry is recorded as entry 0. An object with neither the list nor an item is
            // refused as "missing_item".
            add(file, 0, json, defaultSpreadPct, good, places, problems);
        } else {
            JsonObject object = json.getAsJsonObject();
            JsonElement list = object.get(LIST);
            // The list must be the object's only key. Any sibling key refuses the whole file.
            if (object.size() != 1) {
                problems.add(new CommodityRegistry.Problem(file, -1, "unknown_field"));
            } else if (!list.isJsonArray()) {
                problems.add(new CommodityRegistry.Problem(file, -1, "bad_commodities"));
            } else if (list.getAsJsonArray().size() > MAX_ENTRIES_PER_FILE) {
                problems.add(new CommodityRegistry.Problem(file, -1, "too_many_entries"));
            } else {
                JsonArray array = list.getAsJsonArray();
                for (int entry = 0; entry < array.size(); entry++) {
                    add(file, entry, array.get(entry), defaultSpreadPct, good, places, problems);
                }
            }
        }
        // good and places always have the same length: places.get(i) is the list position that
        // definitions.get(i) came from.
        return new ParsedFile(List.copyOf(good), List.copyOf(places), List.copyOf(problems));
    }

    private static void add(
            String file, int entry, JsonElement json, double defaultSpreadPct,
            List<CommodityDefinition> good, List<Integer> places,
            List<CommodityRegistry.Problem> problems) {
        // An entry the parser cannot walk is that entry's problem, never the whole load's.
        Parsed parsed;
        // Any RuntimeException raised while walking the JSON or building the record becomes
        // "unreadable" for this entry alone.
        try {
            parsed = parse(file, json, defaultSpreadPct);
        } catch (RuntimeException malformed) {
            parsed = refused("unreadable");
        }
        if (parsed.ok()) {
            good.add(parsed.definition());
            places.add(entry);
        } else {
            problems.add(new CommodityRegistry.Problem(file, entry, parsed.problem()));
        }
    }

    /**
     * Read one set of values.
     *
     * @param file             the file's id, kept on the definition for error messages
     * @param json             the decoded object
     * @param defaultSpreadPct the spread given to any entry that names none, as a percent
     */
    public static Parsed parse(String file, JsonElement json, double defaultSpreadPct) {
        if (!CommodityDefinition.validId(file)) {
            return refused("bad_id");
        }
        if (json == null || !json.isJsonObject()) {
            return refused("not_an_object");
        }
        JsonObject object = json.getAsJsonObject();
        // Unknown keys are checked first, so an entry with a stray field is refused even when
        // everything else in it is sound.
        for (String key : object.keySet()) {
            if (!FIELDS.contains(key)) {
                return refused("unknown_field");
            }
        }

        boolean hasItem = object.has("item");
        boolean hasTag = object.has("tag");
        // Exactly one of item and tag is allowed: both gives "item_and_tag", and neither gives
        // "missing_item".
        if (hasItem == hasTag) {
            return refused(hasItem ? "item_and_tag" : "missing_item");
        }
        String id = string(object, hasItem ? "item" : "tag");
        // The id is checked without '#', so a tag written as "#minecraft:logs" is refused as
        // "bad_tag". The prefix is added in the next line, never taken from the file.
        if (id == null || !CommodityDefinition.validId(id)) {
            return refused(hasItem ? "bad_item" : "bad_tag");
        }
        String key = hasItem ? id : "#" + id;

        if (!object.has("reference_price")) {
            return refused("missing_reference_price");
        }
        Long reference = whole(object, "reference_price");
        if (reference == null || reference < CommodityDefinition.MIN_REFERENCE_PRICE
                || reference > CommodityDefinition.MAX_REFERENCE_PRICE) {
            return refused("bad_reference_price");
        }
        // The class is read before the quantities because the per-account caps, elasticity and
        // recovery all default from it.
        CommodityClass commodityClass = CommodityClass.STAPLE;
        if (object.has("class")) {
            commodityClass = CommodityClass.parse(string(object, "class"));
            if (commodityClass == null) {
                return refused("bad_class");
            }
        }

        // An absent supply is 0, so the bank sells none of this item.
        long supply = 0L;
        if (object.has("npc_daily_supply")) {
            Long value = whole(object, "npc_daily_supply");
            if (value == null || !CommodityDefinition.validUnits(value)) {
                return refused("bad_npc_daily_supply");
            }
            supply = value;
        }
        long demand = 0L;
        if (object.has("npc_daily_demand")) {
            Long value = whole(object, "npc_daily_demand");
            if (value == null || !CommodityDefinition.validUnits(value)) {
                return refused("bad_npc_daily_demand");
            }
            demand = value;
        }

        // This is read after supply so that an explicit cap can be checked against it. Example:
        // supply 64 with per_account_daily_buy 100 is refused.
        long accountBuy = commodityClass.defaultAccountCap(supply);
        if (object.has("per_account_daily_buy")) {
            Long value = whole(object, "per_account_daily_buy");
            if (value == null || value < 0 || value > supply) {
                return refused("bad_per_account_daily_buy");
            }
            accountBuy = value;
        }
        long accountSell = commodityClass.defaultAccountCap(demand);
        if (object.has("per_account_daily_sell")) {
            Long value = whole(object, "per_account_daily_sell");
            if (value == null || value < 0 || value > demand) {
                return refused("bad_per_account_daily_sell");
            }
            accountSell = value;
        }
        double elasticity = commodityClass.defaultElasticity();
        if (object.has("elasticity")) {
            Double value = number(object, "elasticity");
            if (value == null || !CommodityDefinition.validElasticity(value)) {
                return refused("bad_elasticity");
            }
            elasticity = value;
        }
        double recovery = commodityClass.defaultRecovery();
        if (object.has("recovery")) {
            Double value = number(object, "recovery");
            if (value == null || !CommodityDefinition.validRecovery(value)) {
                return refused("bad_recovery");
            }
            recovery = value;
        }

        Double spreadPercent = defaultSpreadPct;
        if (object.has("spread_percent")) {
            spreadPercent = number(object, "spread_percent");
            if (spreadPercent == null) {
                return refused("bad_spread_percent");
            }
        }
        int spreadBps = spreadBps(spreadPercent);
        // An explicit spread out of band is refused; only the default is clamped. Example:
        // spread_percent 1 gives 100 bps and is refused, while a default of 1 becomes 200, and a
        // non-finite default becomes -1 and also clamps to 200.
        if (!CommodityDefinition.validSpreadBps(spreadBps)) {
            if (object.has("spread_percent")) {
                return refused("bad_spread_percent");
            }
            // A default spread out of band is clamped into it rather than refused.
            spreadBps = Math.max(CommodityDefinition.MIN_SPREAD_BPS,
                    Math.min(CommodityDefinition.MAX_SPREAD_BPS, spreadBps));
        }

        String house = CommodityDefinition.DEFAULT_HOUSE;
        if (object.has("house")) {
            house = string(object, "house");
            if (!CommodityDefinition.validHouse(house)) {
                return refused("bad_house");
            }
        }
        String sector = "";
        if (object.has("sector")) {
            sector = string(object, "sector");
            if (!CommodityDefinition.validSector(sector)) {
                return refused("bad_sector");
            }
        }
        // Absent flags default to true. A flag that is present but not a boolean, JSON null
        // included, is refused.
        Boolean required = flag(object, "required", true);
        if (required == null) {
            return refused("bad_required");
        }
        Boolean enabled = flag(object, "enabled", true);
        if (enabled == null) {
            return refused("bad_enabled");
        }

        return new Parsed(
                new CommodityDefinition(key, file, reference, supply, demand,
                        accountBuy, accountSell, elasticity, recovery, spreadBps,
                        commodityClass, house, sector, required, enabled),
                null);
    }

    /**
     * Converts an operator-authored spread percentage into the canonical integral
     * basis-point representation. Values that are not finite or lie outside 0 to 100
     * become {@code -1}, which {@link CommodityDefinition#validSpreadBps(int)} rejects.
     */
    public static int spreadBps(double percent) {
        // Example: 12.5 gives 1250, 1.999 rounds to 200 and is accepted, and 75.004 rounds to
        // 7500.
        if (!Double.isFinite(percent) || percent < 0.0D || percent > 100.0D) {
            return -1;
        }
        return (int) Math.round(percent * 100.0D);
    }

    /**
     * The whole phase as one call: read every data file and hand the live platform
     * catalogue to the resolver. Files are read in id order; a {@code compat/<modid>/}
     * file whose mod is not loaded is skipped.
     */
    public static CommodityRegistry registry(
            Map<String, JsonElement> files, double defaultSpreadPct,
            CommodityCatalog catalog) {
        return registry(files, Map.of(), defaultSpreadPct, catalog);
    }

    /**
     * {@link #registry(Map, double, CommodityCatalog)} plus code-supplied default sets,
     * read in id order. A code default whose key a data file already set is left out.
     */
    public static CommodityRegistry registry(
            Map<String, JsonElement> files,
            Map<String, JsonElement> codeDefaults,
            double defaultSpreadPct,
            CommodityCatalog catalog) {
        List<CommodityDefinition> definitions = new ArrayList<>();
        List<Integer> places = new ArrayList<>();
        List<CommodityRegistry.Problem> problems = new ArrayList<>();
        int read = 0;
        int gated = 0;
        // The TreeMap copy fixes the read order by file id, whatever order the caller's map
        // iterates in, so the same files always give the same list order.
        for (Map.Entry<String, JsonElement> file : new TreeMap<>(files).entrySet()) {
            String mod = CommodityDefinition.compatMod(file.getKey());
            boolean loaded;
            try {
                // A catalog that throws while checking a mod counts as that mod not being loaded,
                // so the file is skipped and counted as gated.
                loaded = mod == null || catalog.modLoaded(mod);
            } catch (RuntimeException unknown) {
                loaded = false;
            }
            if (!loaded) {
                // A file for a mod that is not loaded is skipped silently, not a problem.
                gated++;
                continue;
            }
            // Only files actually parsed count as read. Gated files are counted apart.
            read++;
            ParsedFile parsed = parseFile(file.getKey(), file.getValue(), defaultSpreadPct);
            definitions.addAll(parsed.definitions());
            places.addAll(parsed.entries());
            problems.addAll(parsed.problems());
        }
        // This is collected before the code defaults are read, so only keys from data files shadow
        // a default. Two data files naming the same key are both passed on to the resolver.
        Set<String> fromData = new HashSet<>();
        for (CommodityDefinition definition : definitions) {
            fromData.add(definition.key());
        }
        if (codeDefaults != null) {
            for (Map.Entry<String, JsonElement> file : new TreeMap<>(codeDefaults).entrySet()) {
                read++;
                ParsedFile parsed = parseFile(file.getKey(), file.getValue(), defaultSpreadPct);
                // A key some data file already set stays as the data set it; a fresh key
                // is a code-authored default and lands beside the data's declarations.
                for (int index = 0; index < parsed.definitions().size(); index++) {
                    if (!fromData.contains(parsed.definitions().get(index).key())) {
                        definitions.add(parsed.definitions().get(index));
                        places.add(parsed.entries().get(index));
                    }
                }
                // A default's problems are still reported when its good entries were shadowed.
                problems.addAll(parsed.problems());
            }
        }
        int[] entries = new int[places.size()];
        for (int index = 0; index < entries.length; index++) {
            entries[index] = places.get(index);
        }
        // The absent and disabled counts are passed as zero here, and clashes as empty.
        return CommodityResolver.resolve(definitions, catalog,
                new CommodityRegistry.LoadReport(read, gated, 0, 0, problems, List.of()),
                entries);
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        // Only a JSON string counts. A number is not an id.
        return primitive.isString() ? primitive.getAsString() : null;
    }

    private static Double number(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        // A JSON number too large for a double, such as 1e400, reads as infinity and is refused
        // here.
        double value = element.getAsDouble();
        return Double.isFinite(value) ? value : null;
    }

    /** A whole number, or null. A fractional stock is not a quantity. */
    private static Long whole(JsonObject object, String key) {
        Double value = number(object, key);
        // The 1e15 bound keeps the value well inside the range a double holds exactly, so
        // longValue loses nothing. Example: 3.0 gives 3, while 3.5 and 2e15 give null.
        if (value == null || value != Math.rint(value) || Math.abs(value) > 1.0E15D) {
            return null;
        }
        return value.longValue();
    }

    private static Boolean flag(JsonObject object, String key, boolean otherwise) {
        if (!object.has(key)) {
            return otherwise;
        }
        JsonElement element = object.get(key);
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        return null;
    }
}
