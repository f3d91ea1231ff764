// Stand-in for com.mojang.serialization.DynamicOps: builds and reads one data format (JSON, NBT) for codecs.
package com.mojang.serialization;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createInt(int value);

    T createLong(long value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    /** A map value; keys keep their order. */
    T createMap(Map<String, T> map);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map value, in order. */
    DataResult<Map<String, T>> getMap(T input);

    /** Rebuilds input in outOps: maps, lists, booleans, numbers and strings. */
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (outOps == this) return (U) input;
        if (input == null || input.equals(empty())) return outOps.empty();
        var map = getMap(input).result();
        if (map.isPresent()) {
            Map<String, U> out = new LinkedHashMap<>();
            map.get().forEach((k, v) -> out.put(k, convertTo(outOps, v)));
            return outOps.createMap(out);
        }
        var list = getStream(input).result();
        if (list.isPresent()) return outOps.createList(list.get().map(v -> convertTo(outOps, v)));
        var number = getNumberValue(input).result();
        if (number.isPresent()) {
            // Unlike the library, where convertTo is abstract and each ops converts in its own
            // way, this stub's default folds types together: a Byte becomes a boolean (5 gives
            // true), a Short an int and a Float a double.
            return switch (number.get()) {
                // Bytes only ever hold booleans here.
                case Byte b -> outOps.createBoolean(b != 0);
                case Integer i -> outOps.createInt(i);
                case Short s -> outOps.createInt(s);
                case Long l -> outOps.createLong(l);
                case Double d -> outOps.createDouble(d);
                case Float f -> outOps.createDouble(f);
                default -> {
                    BigDecimal n = new BigDecimal(number.get().toString());
                    if (n.scale() > 0 || n.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0 || n.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0) {
                        yield outOps.createDouble(n.doubleValue());
                    }
                    long l = n.longValueExact();
                    yield l == (int) l ? outOps.createInt((int) l) : outOps.createLong(l);
                }
            };
        }
        var bool = getBooleanValue(input).result();
        if (bool.isPresent()) return outOps.createBoolean(bool.get());
        return outOps.createString(getStringValue(input).getOrThrow());
    }
}
