// Stand-in for net.minecraft.core.DefaultedRegistry: a registry answering its default entry for unknown ids and values.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
