/*
 * Feeds recipe JSON to RecipeReader and GuardBonuses and compares the GuardRecipe records they
 * build. Each record holds the id, the namespaced type, inputs as lists of alternative ids with
 * counts, the result id and the result count. Shaped, shapeless, cooking and stonecutting forms
 * are covered, along with declared conversions. A batch read checks that each unreadable entry is
 * counted as skipped and only the readable one is kept.
 */
package za.co.weldedor.neroeconomy.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RecipeReaderTest {
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * An input whose options are alternatives for one slot, needed count times in all.
     */
    private static GuardRecipe.Input input(int count, String... options) {
        return new GuardRecipe.Input(List.of(options), count);
    }

    @Test
    void craftingRecipesCountTheirIngredients() {
        // Repeated symbols are counted, and two symbols naming the same ingredient are one input.
        GuardRecipe shaped = RecipeReader.read("minecraft:piston", json("""
            {"type": "minecraft:crafting_shaped", "pattern": ["TTT", "#X#", "#R#"],
             "key": {"T": "#minecraft:planks", "#": {"item": "minecraft:cobblestone"},
                     "X": "minecraft:iron_ingot", "R": {"item": "minecraft:cobblestone"}},
             "result": {"id": "minecraft:piston", "count": 1}}"""));
        // The pattern uses T three times, giving 3 planks. # appears four times and R once, and
        // both name cobblestone, so together they give 5. X appears once, giving 1 iron ingot. The
        // list order, planks then cobblestone then iron, must match for equals to pass.
        assertEquals(new GuardRecipe("minecraft:piston", "minecraft:crafting_shaped",
            List.of(input(3, "#minecraft:planks"), input(5, "minecraft:cobblestone"), input(1, "minecraft:iron_ingot")),
            "minecraft:piston", 1), shaped);

        // Alternatives stay together as one input; a bare path is in the minecraft namespace.
        GuardRecipe shapeless = RecipeReader.read("mod:mix", json("""
            {"type": "crafting_shapeless",
             "ingredients": ["dirt", ["minecraft:sand", {"tag": "minecraft:gravel"}], "minecraft:dirt"],
             "result": {"item": "mod:mud", "count": 4}}"""));
        // The bare "dirt" becomes minecraft:dirt and merges with the later "minecraft:dirt" to
        // give 2. The tag object becomes "#minecraft:gravel" alongside sand. The type gains the
        // minecraft namespace, and the result is read from its item key with count 4.
        assertEquals(new GuardRecipe("mod:mix", "minecraft:crafting_shapeless",
            List.of(input(2, "minecraft:dirt"), input(1, "minecraft:sand", "#minecraft:gravel")), "mod:mud", 4),
            shapeless);
    }

    /**
     * A bare string result has no count of its own, so it counts 1.
     */
    @Test
    void cookingAndStonecuttingTakeOneIngredient() {
        // The older forms: an item object and a bare result id.
        assertEquals(new GuardRecipe("a:smoke", "minecraft:smoking", List.of(input(1, "minecraft:beef")),
            "minecraft:cooked_beef", 1), RecipeReader.read("a:smoke", json("""
            {"type": "minecraft:smoking", "ingredient": {"item": "minecraft:beef"}, "result": "minecraft:cooked_beef"}""")));
        // With a bare string result, the top-level count of 2 becomes the result count.
        assertEquals(new GuardRecipe("a:cut_old", "minecraft:stonecutting", List.of(input(1, "minecraft:stone")),
            "minecraft:stone_slab", 2), RecipeReader.read("a:cut_old", json("""
            {"type": "minecraft:stonecutting", "ingredient": {"item": "minecraft:stone"},
             "result": "minecraft:stone_slab", "count": 2}""")));
    }

    @Test
    void declaredConversionsAreReadAsRecipes() {
        // GuardBonuses hands its conversions to RecipeReader in the known_conversion form.
        GuardBonuses bonuses = GuardBonuses.parse(Map.of("pack:guard", JsonParser.parseString("""
            {"conversions": [{"id": "pack:nuggets", "result": {"id": "minecraft:iron_ingot"},
              "inputs": ["minecraft:iron_nugget", "minecraft:iron_nugget", "minecraft:iron_nugget"]}]}""")));
        // No problems are reported for a well-formed conversion file.
        assertEquals(List.of(), bonuses.problems());
        // Three identical nuggets collapse into one input of 3. The result object has no count, so
        // it counts 1.
        assertEquals(List.of(new GuardRecipe("pack:nuggets", GuardBonuses.CONVERSION_TYPE,
            List.of(input(3, "minecraft:iron_nugget")), "minecraft:iron_ingot", 1)), bonuses.conversions());
    }

    @Test
    void whatCannotBeReadIsCountedAsSkipped() {
        // A LinkedHashMap is used because, unlike Map.of, it accepts the null value put in for
        // a:unparsed.
        Map<String, JsonElement> files = new LinkedHashMap<>();
        // The one readable entry: a bare string ingredient, and a result with no count, which
        // counts 1.
        files.put("a:good", json("""
            {"type": "minecraft:blasting", "ingredient": "minecraft:raw_gold", "result": {"id": "minecraft:gold_ingot"}}"""));
        // A file that produced no JSON at all.
        files.put("a:unparsed", null);
        // Valid JSON, but an array rather than an object.
        files.put("a:array", JsonParser.parseString("[]"));
        files.put("a:special", json("{\"type\": \"minecraft:crafting_special_bookcloning\"}"));
        // The pattern uses B, but the key defines only A.
        files.put("a:no_key", json("""
            {"type": "minecraft:crafting_shaped", "pattern": ["AB"], "key": {"A": "minecraft:stick"},
             "result": {"id": "minecraft:torch"}}"""));
        // A result count of zero is rejected.
        files.put("a:zero", json("""
            {"type": "minecraft:smelting", "ingredient": "minecraft:sand", "result": {"id": "minecraft:glass", "count": 0}}"""));
        // A result count of 6401 is rejected as too many.
        files.put("a:too_many", json("""
            {"type": "minecraft:smelting", "ingredient": "minecraft:sand", "result": {"id": "minecraft:glass", "count": 6401}}"""));
        // An ingredient of a custom type with no item or tag.
        files.put("a:custom", json("""
            {"type": "minecraft:crafting_shapeless", "ingredients": [{"type": "mod:any"}], "result": {"id": "minecraft:stick"}}"""));
        // A shapeless recipe with no ingredients.
        files.put("a:empty", json("""
            {"type": "minecraft:crafting_shapeless", "ingredients": [], "result": {"id": "minecraft:stick"}}"""));
        files.put("a:no_result", json("{\"type\": \"minecraft:smelting\", \"ingredient\": \"minecraft:sand\"}"));

        RecipeReader.Read read = RecipeReader.readAll(files);
        assertEquals(List.of("a:good"), read.recipes().stream().map(GuardRecipe::id).toList());
        // Ten entries go in and only a:good is read, so 9 are skipped.
        assertEquals(files.size() - 1, read.skipped());
        // Reading a null element gives null instead of throwing.
        assertNull(RecipeReader.read("a:null", null));
    }
}
