package za.co.weldedor.neroeconomy.guard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Pack-declared guard data: extra outputs per recipe type, and known
 * conversions that are checked like recipes.
 *
 * <p>Everything here is bounded, and every malformed entry is reported as a
 * problem.</p>
 */
public record GuardBonuses(
    Map<String, Integer> extraOutput,
    List<GuardRecipe> conversions,
    List<Problem> problems
) {
    /**
     * word is a fixed code such as unreadable or bad_conversion.
     */
    public record Problem(String file, String word) {}

    /**
     * Largest accepted extra output for one recipe type.
     */
    public static final int MAX_EXTRA_OUTPUT = 64;

    /**
     * Most conversions kept; further ones are reported as problems.
     */
    public static final int MAX_CONVERSIONS = 1024;

    /**
     * Pseudo-recipe type for a declared conversion. Not a real recipe type, so a
     * failure naming it reads as what it is.
     */
    public static final String CONVERSION_TYPE = "neroeconomy:known_conversion";

    /**
     * comment is allowed at every level and is otherwise ignored.
     */
    private static final Set<String> FILE_FIELDS = Set.of("comment", "output_bonus", "conversions");
    private static final Set<String> BONUS_FIELDS = Set.of("comment", "recipe_type", "extra_output");
    private static final Set<String> CONVERSION_FIELDS = Set.of("comment", "id", "inputs", "result");

    public static final GuardBonuses NONE = new GuardBonuses(Map.of(), List.of(), List.of());

    public GuardBonuses {
        extraOutput = Map.copyOf(extraOutput);
        conversions = List.copyOf(conversions);
        problems = List.copyOf(problems);
    }

    /**
     * Extra items a recipe type produces on top of its base result, or 0.
     */
    public int extraOutput(String recipeType) {
        Integer found = recipeType == null ? null : extraOutput.get(recipeType);
        return found == null ? 0 : found;
    }

    /**
     * Merges the already-parsed files, in file-name order so the result does
     * not depend on the map's order.
     */
    public static GuardBonuses parse(Map<String, JsonElement> files) {
        Map<String, Integer> extra = new LinkedHashMap<>();
        List<GuardRecipe> conversions = new ArrayList<>();
        List<Problem> problems = new ArrayList<>();
        // Any runtime exception, for example from a Gson accessor, marks the file unreadable, and
        // parsing goes on with the next file.
        for (Map.Entry<String, JsonElement> entry : new TreeMap<>(files).entrySet()) {
            try {
                parseFile(entry.getKey(), entry.getValue(), extra, conversions, problems);
            } catch (RuntimeException malformed) {
                problems.add(new Problem(entry.getKey(), "unreadable"));
            }
        }
        return new GuardBonuses(extra, conversions, problems);
    }

    private static void parseFile(
        String file,
        JsonElement json,
        Map<String, Integer> extra,
        List<GuardRecipe> conversions,
        List<Problem> problems
    ) {
        if (json == null || !json.isJsonObject()) {
            problems.add(new Problem(file, "not_an_object"));
            return;
        }
        JsonObject object = json.getAsJsonObject();
        // One unknown top-level field rejects the whole file, with a single problem and no
        // entries.
        for (String field : object.keySet()) {
            if (!FILE_FIELDS.contains(field)) {
                problems.add(new Problem(file, "unknown_field"));
                return;
            }
        }
        if (object.has("output_bonus")) {
            // A malformed section is reported, and the other section is still read.
            if (!object.get("output_bonus").isJsonArray()) {
                problems.add(new Problem(file, "bad_output_bonus"));
            } else {
                for (JsonElement element : object.getAsJsonArray("output_bonus")) {
                    String type = element.isJsonObject() ? type(element.getAsJsonObject().get("recipe_type")) : null;
                    Integer amount = element.isJsonObject()
                        ? whole(element.getAsJsonObject().get("extra_output"), MAX_EXTRA_OUTPUT) : null;
                    // type is null for any non-object, so the || stops before getAsJsonObject is
                    // called on it.
                    if (type == null || amount == null || !BONUS_FIELDS.containsAll(element.getAsJsonObject().keySet())) {
                        problems.add(new Problem(file, "bad_output_bonus"));
                    } else {
                        // A recipe type declared more than once keeps the largest extra output.
                        extra.merge(type, amount, Math::max);
                    }
                }
            }
        }
        if (object.has("conversions")) {
            if (!object.get("conversions").isJsonArray()) {
                problems.add(new Problem(file, "bad_conversions"));
            } else {
                for (JsonElement element : object.getAsJsonArray("conversions")) {
                    GuardRecipe conversion = element.isJsonObject() ? conversion(element.getAsJsonObject()) : null;
                    if (conversion == null) {
                        problems.add(new Problem(file, "bad_conversion"));
                    } else if (conversions.size() >= MAX_CONVERSIONS) {
                        problems.add(new Problem(file, "too_many_conversions"));
                    } else {
                        conversions.add(conversion);
                    }
                }
            }
        }
    }

    /**
     * A conversion has only {@code id}, {@code inputs} and {@code result}; it is
     * read as a recipe whose ingredients are the inputs.
     */
    private static GuardRecipe conversion(JsonObject object) {
        // An unknown field makes the conversion malformed.
        if (!CONVERSION_FIELDS.containsAll(object.keySet())) {
            return null;
        }
        String id = type(object.get("id"));
        JsonElement inputs = object.get("inputs");
        JsonElement result = object.get("result");
        if (id == null || inputs == null || !inputs.isJsonArray() || result == null || !result.isJsonObject()) {
            return null;
        }
        JsonObject recipe = new JsonObject();
        recipe.addProperty("type", CONVERSION_TYPE);
        recipe.add("ingredients", inputs);
        recipe.add("result", result);
        return RecipeReader.read(id, recipe);
    }

    /**
     * Accepts a namespaced id: a colon neither first nor last, at most 256 characters, and no
     * space. a:b passes, while :b, a: and ab fail.
     */
    private static String type(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (!primitive.isString()) {
            return null;
        }
        String text = primitive.getAsString();
        int colon = text.indexOf(':');
        if (colon <= 0 || colon >= text.length() - 1 || text.length() > 256 || text.indexOf(' ') >= 0) {
            return null;
        }
        return text;
    }

    /**
     * A whole amount from 1 to {@code max}. A fraction, zero or a negative value
     * is malformed.
     */
    private static Integer whole(JsonElement element, int max) {
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        // rint rejects fractions: 3.0 gives 3 and 2.5 fails. NaN fails as well, since it never
        // equals itself, and values above max fail before the cast.
        double value = element.getAsDouble();
        return value == Math.rint(value) && value >= 1 && value <= max ? (int) value : null;
    }
}
