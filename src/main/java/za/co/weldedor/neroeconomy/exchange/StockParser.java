package za.co.weldedor.neroeconomy.exchange;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import za.co.weldedor.neroeconomy.api.StockType;

/**
 * Turns raw JSON into stock definitions, file by file, and refuses any file that is not 
 * well-formed (a config file that cannot be proven good is ignored, not guessed at).
 */
public final class StockParser {

    /**
     * The complete set of keys a stock file may carry. A key the parser reads but that is not
     * listed here makes every file using it fail as unknown_field.
     */
    private static final Set<String> FIELDS = Set.of(
            "name", "description", "sector", "type",
            "start_price", "volatility", "drift", "dividend_yield", "linked", "enabled");

    private StockParser() {
    }

    /** One parsed file: a definition ready to list, or a problem token otherwise. */
    public record Parsed(StockDefinition definition, String problem) {
        public boolean ok() {
            return definition != null;
        }
    }

    private static Parsed refused(String problem) {
        return new Parsed(null, problem);
    }

    /** Parse one file under the given id, checking every field against its bounds. */
    public static Parsed parse(String id, JsonElement json) {
        // The id is checked before the body, so a bad id is refused whatever the JSON holds.
        if (!StockDefinition.validId(id)) return refused("bad_id");
        if (json == null || !json.isJsonObject()) return refused("not_an_object");

        JsonObject object = json.getAsJsonObject();

        // An unknown key is refused rather than ignored.
        for (String key : object.keySet()) {
            if (!FIELDS.contains(key)) return refused("unknown_field");
        }

        String name = string(object, "name");
        // A name key holding a number, object or JSON null gives bad_name. Only an absent key
        // gives missing_name.
        if (name == null) return refused(object.has("name") ? "bad_name" : "missing_name");
        if (!StockDefinition.validKey(name)) return refused("bad_name");

        // Without a description field the key defaults to the name key plus ".description".
        String description = name + ".description";
        if (object.has("description")) {
            description = string(object, "description");
            if (description == null || !StockDefinition.validKey(description)) return refused("bad_description");
        } else if (!StockDefinition.validKey(description)) {
            return refused("bad_name");
        }

        String sector = string(object, "sector");
        if (sector == null) return refused(object.has("sector") ? "bad_sector" : "missing_sector");
        if (!StockDefinition.validSector(sector)) return refused("bad_sector");

        String type = string(object, "type");
        if (type == null) return refused(object.has("type") ? "bad_type" : "missing_type");
        StockType stockType = StockType.parse(type);
        if (stockType == null) return refused("bad_type");

        // number() returns null both when the key is absent and when it is malformed, so presence
        // is tested first to tell missing from bad.
        if (!object.has("start_price")) return refused("missing_start_price");
        Double price = number(object, "start_price");
        // Must be a whole number from 1 to 1,000,000. For example, 250.0 passes and 250.5 fails.
        // The rint check means longValue() below drops nothing.
        if (price == null || price != Math.rint(price)
                || price < StockDefinition.MIN_START_PRICE || price > StockDefinition.MAX_START_PRICE) {
            return refused("bad_start_price");
        }

        if (!object.has("volatility")) return refused("missing_volatility");
        Double volatility = number(object, "volatility");
        if (volatility == null || !StockDefinition.validVolatility(volatility)) return refused("bad_volatility");

        if (!object.has("drift")) return refused("missing_drift");
        Double drift = number(object, "drift");
        if (drift == null || !StockDefinition.validDrift(drift)) return refused("bad_drift");

        // Absent means no dividends; a present but invalid yield is refused rather than clamped.
        double dividendYield = 0.0;
        if (object.has("dividend_yield")) {
            Double yield = number(object, "dividend_yield");
            if (yield == null || !StockDefinition.validDividendYield(yield)) return refused("bad_dividend_yield");
            dividendYield = yield;
        }

        // The field is required, even when the list is empty.
        if (!object.has("linked")) return refused("missing_linked");
        JsonElement linkedElement = object.get("linked");
        if (!linkedElement.isJsonArray()) return refused("bad_linked");

        JsonArray array = linkedElement.getAsJsonArray();
        // The size cap of 32 is checked before any element is read.
        if (array.size() > StockDefinition.MAX_LINKED) return refused("bad_linked");

        List<String> linked = new ArrayList<>(array.size());
        for (JsonElement link : array) {
            String value = string(link);
            // Duplicates are refused, so ["A", "A"] fails. A linear contains is fine at no more
            // than 32 entries.
            if (value == null || !StockDefinition.validLink(value) || linked.contains(value)) {
                return refused("bad_linked");
            }
            linked.add(value);
        }

        // A disabled listing still parses, but the registry leaves it out.
        boolean enabled = true;
        if (object.has("enabled")) {
            JsonElement flag = object.get("enabled");
            // Only a JSON boolean is accepted. The string "true" and the number 1 are refused.
            if (!flag.isJsonPrimitive() || !flag.getAsJsonPrimitive().isBoolean()) {
                return refused("bad_enabled");
            }
            enabled = flag.getAsBoolean();
        }

        return new Parsed(
                new StockDefinition(id, name, description, sector, stockType, price.longValue(),
                        volatility, drift, dividendYield, linked, enabled), null);
    }

    /**
     * Parses every file and builds a registry from the enabled definitions. Refused files are
     * reported and skipped, disabled ones are skipped silently, and files past the listing cap
     * are reported as too many.
     *
     * @param files parsed JSON keyed by stock id, in any order; iteration is sorted for determinism
     * @param warn  receives each refused stock id with its reason (may be null)
     */
    public static StockRegistry registry(Map<String, JsonElement> files,
                                         BiConsumer<String, String> warn) {
        List<StockDefinition> good = new ArrayList<>();

        // Copying into a TreeMap sorts by id. The set of files that fit under the cap, and the
        // order of warnings, then do not depend on the caller's map order.
        for (Map.Entry<String, JsonElement> entry : new TreeMap<>(files).entrySet()) {
            // A throw fails the single file, not the whole registry.
            Parsed parsed;
            try {
                parsed = parse(entry.getKey(), entry.getValue());
            } catch (RuntimeException exception) {
                parsed = refused("unreadable");
            }
            if (!parsed.ok()) {
                if (warn != null) warn.accept(entry.getKey(), parsed.problem());
                continue;
            }
            if (!parsed.definition().enabled()) continue; // disabled: left out without a warning
            // Only accepted, enabled definitions count toward the cap. Because ids are sorted, the
            // first 64 ids win and the rest are warned as too_many_stocks.
            if (good.size() >= StockRegistry.MAX_LISTED) {
                if (warn != null) warn.accept(entry.getKey(), "too_many_stocks");
                continue;
            }
            good.add(parsed.definition());
        }

        return StockRegistry.of(good);
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? string(object.get(key)) : null;
    }

    private static String string(JsonElement element) {
        // A number or boolean primitive gives null rather than being coerced to text.
        if (element == null || !element.isJsonPrimitive()) return null;
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        return primitive.isString() ? primitive.getAsString() : null;
    }

    private static Double number(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Numeric strings such as "1.5" are refused. A value too large for a double, such as
        // 1e400, becomes infinite and is refused too.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) return null;
        double value = element.getAsDouble();
        return Double.isFinite(value) ? value : null;
    }
}
