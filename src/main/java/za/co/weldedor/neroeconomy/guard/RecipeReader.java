package za.co.weldedor.neroeconomy.guard;

import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class RecipeReader {
	public record Read(List<GuardRecipe> recipes, int skipped) {
	}

	public static Read readAll(Map<String, JsonElement> recipes) {
		return new Read(List.of(), 0);
	}

	public static GuardRecipe read(String id, JsonObject recipe) {
		return null;
	}
}
