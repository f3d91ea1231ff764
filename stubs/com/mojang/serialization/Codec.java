// Stand-in for com.mojang.serialization.Codec: encodes values of A to any DynamicOps format and decodes them back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    /** The decoded value and what is left of the input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    Codec<String> STRING = primitive("String", DynamicOps::createString, DynamicOps::getStringValue);
    Codec<Integer> INT = primitive("Int", DynamicOps::createInt, (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
    Codec<Long> LONG = primitive("Long", DynamicOps::createLong, (ops, t) -> ops.getNumberValue(t).map(Number::longValue));
    Codec<Double> DOUBLE = primitive("Double", DynamicOps::createDouble, (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue));
    Codec<Boolean> BOOL = primitive("Bool", DynamicOps::createBoolean, DynamicOps::getBooleanValue);

    /** Any value, kept as it was read and rewritten in whatever ops encode it. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            // Writes the converted value and drops prefix, while datafixers returns prefix for an
            // empty input and otherwise merges a map or list into a non-empty prefix.
            return DataResult.success(input.convert(ops).getValue());
        }

        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }
    };

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    /** A required field: decoding fails when it is missing. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return self.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, input).map(v -> put(out, name, v));
            }
        };
    }

    /** An optional field: missing decodes as empty, empty is not written. A present but bad value is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                if (input.isEmpty()) return DataResult.success(out);
                return self.encodeStart(ops, input.get()).map(v -> put(out, name, v));
            }
        };
    }

    /** An optional field with a default: missing decodes as the default, the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>(input.size());
                for (A a : input) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (!r.isSuccess()) return r;
                    out.add(r.getOrThrow());
                }
                // Builds a new list and drops prefix, where datafixers appends the elements to it
                // through mergeToList.
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = self.parse(ops, t);
                        // Stops at the first bad element with no partial result, while the
                        // datafixers list codec goes on through the rest and keeps the elements
                        // that decoded as a partial result.
                        if (!r.isSuccess()) return DataResult.error(() -> "List element: " + r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Pair.of(Collections.unmodifiableList(out), ops.empty()));
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond()));
            }
        };
    }

    /** A codec built on first use, which breaks static-initialisation cycles. */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            private volatile Codec<A> codec;

            private Codec<A> codec() {
                Codec<A> c = codec;
                // Two threads racing here may each call delegate.get(), while datafixers memoizes
                // the supplier so it runs once.
                if (c == null) codec = c = delegate.get();
                return c;
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return codec().encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return codec().decode(ops, input);
            }
        };
    }

    private static <T> Map<String, T> put(Map<String, T> map, String key, T value) {
        map.put(key, value);
        return map;
    }

    /** write and read see the ops untyped; each primitive is one value of the ops' format. */
    @SuppressWarnings("unchecked")
    private static <A> Codec<A> primitive(String name, BiFunction<DynamicOps<Object>, A, Object> write,
            BiFunction<DynamicOps<Object>, Object, DataResult<A>> read) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // Ignores prefix, while datafixers merges the new value into it with
                // mergeToPrimitive, which fails when prefix is not empty.
                return DataResult.success((T) write.apply((DynamicOps<Object>) (DynamicOps<?>) ops, input));
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read.apply((DynamicOps<Object>) (DynamicOps<?>) ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
