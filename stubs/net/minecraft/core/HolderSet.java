// Stand-in for net.minecraft.core.HolderSet (R): a plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.tags.TagKey;

public interface HolderSet <T> extends Iterable<Holder<T>> {
    public static class Named <T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = contents;
        }

        public Stream<Holder<T>> stream() { return contents.stream(); }
        public TagKey<T> key() { return key; }
        public int size() { return contents.size(); }
        public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
