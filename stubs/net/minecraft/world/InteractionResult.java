// Stand-in for net.minecraft.world.InteractionResult: what a use of an item, a block or an entity did.
package net.minecraft.world;

public interface InteractionResult {
    Success SUCCESS = new Success();
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    /** From a block's useItemOn: go on to its useWithoutItem (main hand only). */
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    /** True when the use is handled and nothing further is tried. */
    default boolean consumesAction() { return false; }

    record Success() implements InteractionResult {
        @Override public boolean consumesAction() { return true; }
    }

    record Fail() implements InteractionResult {
        @Override public boolean consumesAction() { return true; }
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
