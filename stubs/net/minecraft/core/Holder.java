// Stand-in for net.minecraft.core.Holder: a registry entry (key, value, tags) or a bare value.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** A value outside any registry: no key, no tags. */
    record Direct<T>(T value) implements Holder<T> {
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        public boolean is(TagKey<T> tag) { return false; }
        public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    /** A registered entry; its tags are rebound when tags load. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private volatile Set<TagKey<T>> tags = Set.of();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        public T value() { return value; }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        public Stream<TagKey<T>> tags() { return tags.stream(); }

        void bindTags(Set<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
