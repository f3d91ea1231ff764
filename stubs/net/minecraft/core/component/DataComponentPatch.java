// Stand-in for net.minecraft.core.component.DataComponentPatch: the components a stack sets beyond its item's defaults.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** {"minecraft:custom_name": "text", "minecraft:damage": n}; a name is kept as its plain text. */
    public static final Codec<DataComponentPatch> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.<Component>xmap(Component::literal, Component::getString).optionalFieldOf("minecraft:custom_name")
                    .forGetter(p -> Optional.ofNullable(p.get(DataComponents.CUSTOM_NAME))),
            Codec.INT.optionalFieldOf("minecraft:damage")
                    .forGetter(p -> Optional.ofNullable(p.get(DataComponents.DAMAGE)))
    ).apply(i, (name, damage) -> {
        Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();
        name.ifPresent(v -> values.put(DataComponents.CUSTOM_NAME, v));
        damage.ifPresent(v -> values.put(DataComponents.DAMAGE, v));
        return new DataComponentPatch(values);
    }));

    private final Map<DataComponentType<?>, Object> values;

    /** A snapshot of the given component values. */
    public DataComponentPatch(Map<DataComponentType<?>, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public boolean isEmpty() { return values.isEmpty(); }

    /** The set value, or null when the patch leaves the component alone. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) values.get(type); }

    public Set<Map.Entry<DataComponentType<?>, Object>> entrySet() { return values.entrySet(); }

    @Override
    public boolean equals(Object o) { return o instanceof DataComponentPatch p && values.equals(p.values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
