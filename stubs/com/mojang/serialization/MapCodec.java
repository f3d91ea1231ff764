// Stand-in for com.mojang.serialization.MapCodec (R): a plain replacement written from the mod's calls.
package com.mojang.serialization;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec <A> {
    public <O> RecordCodecBuilder<O,A> forGetter(Function<O,A> getter) { return null; }
    public Codec<A> codec() { return null; }
    public <S> MapCodec<S> xmap(Function<? super A,? extends S> to, Function<? super S,? extends A> from) { return null; }
    protected MapCodec() {}
}
