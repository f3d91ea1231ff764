// Stand-in for net.minecraft.world.InteractionHand: the hand a player uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND;
}
