// Stand-in for net.minecraft.world.flag.FeatureFlagSet: a set of the game's feature flags (inert).
package net.minecraft.world.flag;

public class FeatureFlagSet {
    protected FeatureFlagSet() {}
}
