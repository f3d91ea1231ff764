// Stand-in for net.minecraft.locale.Language: the texts of the mod's en_us lang file; the game's own item, block and
// entity names are made from their keys.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class Language {
    private static final String FILE = "assets/neroeconomy/lang/en_us.json";
    private static final Pattern GAME_NAME = Pattern.compile("(item|block|entity)\\.minecraft\\.[a-z_]+");
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    private Language() {
        try {
            Enumeration<URL> files = Language.class.getClassLoader().getResources(FILE);
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        texts.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + FILE, e);
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    /**
     * The key's text, or fallback when there is none. The game's own names ("item.minecraft.iron_ingot" reads
     * "Iron Ingot") stand in for its lang file.
     */
    public String getOrDefault(String key, String fallback) {
        String text = texts.get(key);
        if (text != null) {
            return text;
        }
        if (!GAME_NAME.matcher(key).matches()) {
            return fallback;
        }
        StringBuilder name = new StringBuilder();
        for (String word : key.substring(key.lastIndexOf('.') + 1).split("_")) {
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
