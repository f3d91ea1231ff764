// Stand-in for com.mojang.serialization.Codec (R): a plain replacement written from the mod's calls.
package com.mojang.serialization;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.datafixers.util.Pair;

public interface Codec <A> {
    default MapCodec<A> fieldOf(String name) { return null; }
    Codec<String> STRING = null;
    Codec<Long> LONG = null;
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return null; }
    Codec<Boolean> BOOL = null;
    default Codec<List<A>> listOf() { return null; }
    Codec<Integer> INT = null;
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) { return null; }
    default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return null; }
    Codec<Dynamic<?>> PASSTHROUGH = null;
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return null; }
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return null; }
    default <S> Codec<S> xmap(Function<? super A,? extends S> to, Function<? super S,? extends A> from) { return null; }
    Codec<Double> DOUBLE = null;
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return null; }
    default <T> DataResult<Pair<A,T>> decode(DynamicOps<T> ops, T input) { return null; }
}
