// Stand-in for za.co.weldedor.nerolandcore.config.ConfigSchema: the declared settings of one mod's config file.
package za.co.weldedor.nerolandcore.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ConfigSchema {
    final String modId;
    final String description;
    private final List<ConfigValue<?>> values = new ArrayList<>();

    private ConfigSchema(String modId, String description) {
        this.modId = modId;
        this.description = description;
    }

    public static ConfigSchema create(String modId, String description) {
        return new ConfigSchema(modId, description);
    }

    public ConfigValue<Long> longRange(String key, long defaultValue, long min, long max, boolean synced, String comment) {
        return add(new ConfigValue<>(key, defaultValue, synced, comment, min + " .. " + max,
                text -> Math.clamp(Long.parseLong(text), min, max)));
    }

    public ConfigValue<Integer> intRange(String key, int defaultValue, int min, int max, boolean synced, String comment) {
        return add(new ConfigValue<>(key, defaultValue, synced, comment, min + " .. " + max,
                text -> (int) Math.clamp(Long.parseLong(text), min, max)));
    }

    public ConfigValue<Double> doubleRange(String key, double defaultValue, double min, double max, boolean synced, String comment) {
        return add(new ConfigValue<>(key, defaultValue, synced, comment, min + " .. " + max, text -> {
            double read = Double.parseDouble(text);
            return Double.isNaN(read) ? null : Math.clamp(read, min, max);
        }));
    }

    public ConfigValue<Boolean> bool(String key, boolean defaultValue, boolean synced, String comment) {
        return add(new ConfigValue<>(key, defaultValue, synced, comment, "true | false", text ->
                switch (text.toLowerCase(Locale.ROOT)) {
                    case "true" -> Boolean.TRUE;
                    case "false" -> Boolean.FALSE;
                    default -> null;
                }));
    }

    public ConfigValue<String> string(String key, String defaultValue, boolean synced, String comment) {
        return add(new ConfigValue<>(key, defaultValue, synced, comment, null, text -> text));
    }

    List<ConfigValue<?>> values() {
        return Collections.unmodifiableList(values);
    }

    private synchronized <T> ConfigValue<T> add(ConfigValue<T> value) {
        values.add(value);
        return value;
    }
}
