// Stand-in for net.minecraft.core.Holder (R): a plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder <T> {
    default Optional<ResourceKey<T>> unwrapKey() { return null; }
    default T value() { return null; }
    default boolean is(TagKey<T> tag) { return false; }
    default Stream<TagKey<T>> tags() { return null; }
    public static class Reference <T> implements Holder<T> {
        public Stream<TagKey<T>> tags() { return null; }
        public boolean is(TagKey<T> tag) { return false; }
        protected Reference() {}
    }
}
