// Stand-in for com.mojang.serialization.JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createDouble(double value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> map) {
        JsonObject object = new JsonObject();
        map.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // The library also reads a JSON boolean as the number 1 or 0; this stub gives an error for
        // it.
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        // The library tests the number's byteValue, so 256 reads as false there but as true here,
        // where intValue is tested.
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber().intValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) return DataResult.success(array.asList().stream());
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, JsonElement> map = new LinkedHashMap<>();
        object.entrySet().forEach(e -> map.put(e.getKey(), e.getValue()));
        return DataResult.success(map);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
