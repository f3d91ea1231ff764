// Stand-in for za.co.weldedor.nerolandcore.config.ConfigValue: one typed, clamped setting of a config schema.
package za.co.weldedor.nerolandcore.config;

import java.util.function.Function;

public class ConfigValue<T> {
    final String key;
    final T defaultValue;
    final boolean synced;
    final String comment;
    /** Range text for the file comment, or null when the value has no range. */
    final String range;
    /** Reads a file value (already trimmed) into a clamped value; null when unreadable. */
    private final Function<String, T> reader;
    private volatile T value;

    ConfigValue(String key, T defaultValue, boolean synced, String comment, String range, Function<String, T> reader) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.synced = synced;
        this.comment = comment;
        this.range = range;
        this.reader = reader;
        this.value = defaultValue;
    }

    /** Current value: the default until the schema is loaded, clamped into its range after. */
    public T get() {
        return value;
    }

    /** Sets the value from file text; a missing or unreadable text gives the default. Returns false if unreadable. */
    boolean load(String text) {
        T read = null;
        if (text != null) {
            try {
                read = reader.apply(text.trim());
            } catch (RuntimeException unreadable) {
                read = null;
            }
        }
        value = read == null ? defaultValue : read;
        return text == null || read != null;
    }
}
