package za.co.weldedor.neroeconomy.guard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads recipe JSON into {@link GuardRecipe}s: vanilla shaped, shapeless, cooking and
 * stonecutting recipes, and the declared conversions of {@link GuardBonuses}.
 *
 * <p>Ingredients may be an item id, a {@code #tag}, an {@code item}/{@code tag} object or a list
 * of alternatives; results an {@code id} (or {@code item}) object with an optional count.
 * Anything else is not read.</p>
 */
public final class RecipeReader {
    /**
     * What a pass over the recipe files gave.
     *
     * @param skipped files that were unreadable, of another type or malformed
     */
    public record Read(List<GuardRecipe> recipes, int skipped) {
        public Read {
            recipes = List.copyOf(recipes);
        }
    }

    private RecipeReader() {}

    /** Reads every file; a null value is a file that would not parse. */
    public static Read readAll(Map<String, JsonElement> files) {
        List<GuardRecipe> recipes = new ArrayList<>();
        int skipped = 0;
        for (Map.Entry<String, JsonElement> file : files.entrySet()) {
            JsonElement json = file.getValue();
            GuardRecipe recipe = json != null && json.isJsonObject()
                ? read(file.getKey(), json.getAsJsonObject()) : null;
            if (recipe == null) {
                skipped++;
            } else {
                recipes.add(recipe);
            }
        }
        return new Read(recipes, skipped);
    }

    /** One recipe, or null when its type is not read here or it is malformed. */
    public static GuardRecipe read(String id, JsonObject recipe) {
        if (id == null || recipe == null) {
            return null;
        }
        // Any Gson accessor failure, and a count GuardRecipe refuses, means malformed.
        try {
            String type = id(recipe.get("type").getAsString());
            Map<List<String>, Integer> inputs = new LinkedHashMap<>();
            switch (type) {
                case "minecraft:crafting_shaped" -> {
                    JsonObject key = recipe.getAsJsonObject("key");
                    Map<String, Integer> uses = new LinkedHashMap<>();
                    for (JsonElement row : recipe.getAsJsonArray("pattern")) {
                        for (char symbol : row.getAsString().toCharArray()) {
                            if (symbol != ' ') uses.merge(String.valueOf(symbol), 1, Integer::sum);
                        }
                    }
                    // Vanilla refuses a pattern symbol without a key, and a key the pattern never uses.
                    if (!uses.keySet().equals(key.keySet())) return null;
                    uses.forEach((symbol, count) -> inputs.merge(options(key.get(symbol)), count, Integer::sum));
                }
                case "minecraft:crafting_shapeless", GuardBonuses.CONVERSION_TYPE -> {
                    for (JsonElement ingredient : recipe.getAsJsonArray("ingredients")) {
                        inputs.merge(options(ingredient), 1, Integer::sum);
                    }
                }
                case "minecraft:smelting", "minecraft:blasting", "minecraft:smoking", "minecraft:campfire_cooking",
                        "minecraft:stonecutting" -> inputs.put(options(recipe.get("ingredient")), 1);
                default -> {
                    return null;
                }
            }
            List<GuardRecipe.Input> read = new ArrayList<>(inputs.size());
            inputs.forEach((options, count) -> read.add(new GuardRecipe.Input(options, count)));
            // Older formats give the result as a bare id, stonecutting with the count beside it.
            JsonElement result = recipe.get("result");
            if (result.isJsonPrimitive()) {
                return new GuardRecipe(id, type, read, id(result.getAsString()),
                    recipe.has("count") ? recipe.get("count").getAsInt() : 1);
            }
            JsonObject item = result.getAsJsonObject();
            String resultId = item.has("id") ? item.get("id").getAsString() : item.get("item").getAsString();
            return new GuardRecipe(id, type, read, id(resultId),
                item.has("count") ? item.get("count").getAsInt() : 1);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** The items and #tags that can fill one ingredient, in the order given. */
    private static List<String> options(JsonElement ingredient) {
        List<String> options = new ArrayList<>();
        if (ingredient.isJsonArray()) {
            for (JsonElement alternative : (JsonArray) ingredient) options.addAll(options(alternative));
        } else if (ingredient.isJsonPrimitive()) {
            String text = ingredient.getAsString();
            options.add(text.startsWith("#") ? "#" + id(text.substring(1)) : id(text));
        } else {
            JsonObject object = ingredient.getAsJsonObject();
            // Custom ingredient types (loader or mod) have neither field, so they fail here.
            options.add(object.has("tag") ? "#" + id(object.get("tag").getAsString())
                : id(object.get("item").getAsString()));
        }
        return List.copyOf(options);
    }

    /** A namespaced id; a bare path is in the minecraft namespace, as the game reads it. */
    private static String id(String text) {
        if (text.isEmpty() || text.startsWith(":") || text.endsWith(":")) {
            throw new IllegalArgumentException("bad id");
        }
        return text.indexOf(':') < 0 ? "minecraft:" + text : text;
    }
}
