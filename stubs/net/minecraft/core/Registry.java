// Stand-in for net.minecraft.core.Registry (R): a plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public interface Registry <T> extends Iterable<T> {
    default Identifier getKey(T value) { return null; }
    default Optional<T> getOptional(Identifier id) { return null; }
    default Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return null; }
    default boolean containsKey(Identifier id) { return false; }
    default Optional<Holder.Reference<T>> get(Identifier id) { return null; }
    default Set<Identifier> keySet() { return null; }
    default Stream<HolderSet.Named<T>> getTags() { return null; }
}
