// Stand-in for net.minecraft.core.MappedRegistry: the one registry implementation (ordered entries, optional default, tags).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<T, Holder.Reference<T>> byValue = Collections.synchronizedMap(new IdentityHashMap<>());
    private volatile Map<TagKey<T>, HolderSet.Named<T>> tags = Map.of();

    /** defaultKey may be null for a registry without a default entry. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * This stub has no freezing, so entries can be added at any time, unlike the game, whose
     * registries throw once frozen.
     */
    public Holder.Reference<T> register(Identifier id, T value) {
        Objects.requireNonNull(value, () -> "null value for " + id + " in " + key.identifier());
        synchronized (byId) {
            if (byId.containsKey(id) || byValue.containsKey(value)) {
                throw new IllegalStateException("Adding duplicate entry " + id + " to " + key.identifier());
            }
            Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
            byId.put(id, holder);
            byValue.put(value, holder);
            return holder;
        }
    }

    /** Replaces every tag's contents; holders learn their new tags. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> contents) {
        Map<TagKey<T>, HolderSet.Named<T>> named = new LinkedHashMap<>();
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new IdentityHashMap<>();
        contents.forEach((tag, members) -> {
            named.put(tag, new HolderSet.Named<>(tag, members));
            for (Holder<T> member : members) {
                if (member instanceof Holder.Reference<T> ref) {
                    perHolder.computeIfAbsent(ref, r -> new HashSet<>()).add(tag);
                }
            }
        });
        for (Holder.Reference<T> ref : holders()) {
            ref.bindTags(perHolder.getOrDefault(ref, Set.of()));
        }
        tags = Collections.unmodifiableMap(named);
    }

    private List<Holder.Reference<T>> holders() {
        synchronized (byId) {
            return new ArrayList<>(byId.values());
        }
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().identifier() : defaultKey;
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultKey != null) {
            holder = byId.get(defaultKey);
        }
        return holder == null ? null : holder.value();
    }

    @Override
    public Optional<T> getOptional(Identifier id) { return get(id).map(Holder.Reference::value); }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(id == null ? null : byId.get(id)); }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    @Override
    public Set<Identifier> keySet() {
        synchronized (byId) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
        }
    }

    @Override
    public Stream<HolderSet.Named<T>> getTags() { return tags.values().stream(); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() { return holders().stream().map(Holder.Reference::value).iterator(); }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
