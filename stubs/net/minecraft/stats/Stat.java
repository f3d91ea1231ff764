// Stand-in for net.minecraft.stats.Stat: one counted statistic, e.g. custom:play_time.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
