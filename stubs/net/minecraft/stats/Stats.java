// Stand-in for net.minecraft.stats.Stats: the statistics the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier PLAY_TIME = Identifier.fromNamespaceAndPath("minecraft", "play_time");
}
