// Stand-in for net.minecraft.stats.StatType: a kind of statistic.
package net.minecraft.stats;

public class StatType<T> {
    public Stat<T> get(T value) {
        return new Stat<>(this, value);
    }
}
