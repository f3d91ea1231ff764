// Stand-in for net.minecraft.core.Registry: id <-> value entries of one kind, with holders and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The value's id; null when unregistered (a defaulted registry answers its default id). */
    Identifier getKey(T value);

    /** The value for the id; null when unknown (a defaulted registry answers its default value). */
    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);
    Optional<Holder.Reference<T>> get(Identifier id);

    /** A bound tag; empty when no tag file defined it. */
    Optional<HolderSet.Named<T>> get(TagKey<T> tag);

    boolean containsKey(Identifier id);
    Set<Identifier> keySet();
    Stream<HolderSet.Named<T>> getTags();

    /** The value's registry holder, or a direct holder when it is not registered. */
    Holder<T> wrapAsHolder(T value);

    static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        ((MappedRegistry<? super T>) registry).register(id, value);
        return value;
    }
}
