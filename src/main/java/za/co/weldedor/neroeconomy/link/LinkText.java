package za.co.weldedor.neroeconomy.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/** The link helper's read of the mod's language file. */
public final class LinkText {
    /**
     * Only this classpath resource is read; when it is missing, every lookup falls back to
     * returning its key.
     */
    private static final String LANG = "/assets/neroeconomy/lang/en_us.json";

    private static volatile Map<String, String> table;

    private LinkText() {}

    /**
     * A translation by key, formatted with {@code args} (the placeholder
     * semantics of {@link String#format(String, Object[])}). Unknown keys
     * return the key itself; a malformed format returns the raw translation.
     * Without arguments, "%%" is reduced to "%".
     */
    public static String get(String key, Object... args) {
        if (key == null) return "";
        Map<String, String> table = table();
        String value = table.get(key);
        if (value == null) return key;
        // Without arguments no formatting runs, so only "%%" is unescaped and any other % sequence
        // is returned as written.
        if (args == null || args.length == 0) return value.replace("%%", "%");
        try {
            return String.format(Locale.ROOT, value, args);
        } catch (IllegalFormatException ignored) {
            return value;
        }
    }

    /** True when the key has a translation. */
    public static boolean has(String key) {
        return key != null && table().containsKey(key);
    }

    /**
     * The translation as a sentence: trimmed, capitalised, and ending with a
     * period unless it already ends in '.', '!' or '?'.
     */
    public static String sentence(String key, Object... args) {
        String text = get(key, args).strip();
        if (text.isEmpty()) return text;
        text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        char end = text.charAt(text.length() - 1);
        if (end == '.' || end == '!' || end == '?') return text;
        return text + ".";
    }

    private static Map<String, String> table() {
        // The volatile field is read once into a local. The lock makes load run at most once, and
        // an empty table from a failed load is kept rather than retried.
        Map<String, String> loaded = table;
        if (loaded != null) return loaded;
        synchronized (LinkText.class) {
            if (table == null) table = load();
            return table;
        }
    }

    /** The language file, or an empty table — translations degrade to keys. */
    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        try (InputStream stream = LinkText.class.getResourceAsStream(LANG)) {
            if (stream == null) return Map.copyOf(out);
            // getAsJsonObject throws IllegalStateException when the root is not an object; that
            // and parse errors leave the table empty.
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Only primitive values are kept, with numbers and booleans taken in string form;
                // nested objects, arrays and nulls are skipped.
                if (entry.getValue().isJsonPrimitive()) {
                    out.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (IOException | JsonParseException | IllegalStateException ignored) {
        }
        return Map.copyOf(out);
    }
}
