// Stand-in for net.minecraft.world.flag.FeatureFlags: the game's feature flags (inert).
package net.minecraft.world.flag;

public class FeatureFlags {
    public static FeatureFlagSet VANILLA_SET = null;
    protected FeatureFlags() {}
}
