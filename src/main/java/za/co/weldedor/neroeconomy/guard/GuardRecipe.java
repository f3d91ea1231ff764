package za.co.weldedor.neroeconomy.guard;

import java.util.List;

/**
 * The part of a recipe that matters to the price check: what it eats, how
 * much it eats, and how much of what comes out.
 */
public record GuardRecipe(String id, String type, List<Input> inputs, String result, int count) {
    /**
     * Largest count for a result or an ingredient.
     */
    public static final int MAX_COUNT = 6400;

    /**
     * Counts are kept in 1..MAX_COUNT, so the Ratio arithmetic on them never divides by zero or
     * goes negative.
     */
    public GuardRecipe {
        if (id == null || type == null || inputs == null || inputs.isEmpty() || result == null || result.isEmpty()
            || count < 1 || count > MAX_COUNT) {
            throw new IllegalArgumentException("guard recipe");
        }
        inputs = List.copyOf(inputs);
    }

    /**
     * One ingredient: every item or tag that can fill it.
     *
     * @param options item ids, or a tag written as {@code #namespace:path}
     * @param count   how many, of any option, one craft consumes
     */
    public record Input(List<String> options, int count) {
        public Input {
            if (options == null || options.isEmpty() || count < 1 || count > MAX_COUNT) {
                throw new IllegalArgumentException("guard recipe input");
            }
            options = List.copyOf(options);
        }
    }

    /**
     * This recipe with {@code extra} items added to its result count, capped at
     * {@link #MAX_COUNT}.
     */
    public GuardRecipe withExtraOutput(int extra) {
        // Zero or negative extra returns this recipe unchanged. Example: a count of 6390 plus 64
        // caps at 6400.
        return extra <= 0 ? this : new GuardRecipe(id, type, inputs, result, Math.min(MAX_COUNT, count + extra));
    }
}
