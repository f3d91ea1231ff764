// Stand-in for net.minecraft.core.HolderSet: an ordered set of registry entries; Named is a tag's contents.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        /**
         * Contents are fixed at construction, unlike the game's Named, which is filled when tags
         * load.
         */
        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() { return key; }
        public Stream<Holder<T>> stream() { return contents.stream(); }
        public int size() { return contents.size(); }
        public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
