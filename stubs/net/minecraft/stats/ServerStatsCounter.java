// Stand-in for net.minecraft.stats.ServerStatsCounter: a player's statistics on the server.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
    public void increment(Stat<?> stat, int by) {
        values.merge(stat, by, Integer::sum);
    }
}
