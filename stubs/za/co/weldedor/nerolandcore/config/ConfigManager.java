// Stand-in for za.co.weldedor.nerolandcore.config.ConfigManager: loads and writes each schema's `<modId>.properties` file.
package za.co.weldedor.nerolandcore.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File format: java.util.Properties text, one `key = value` line per setting, each preceded by
 * `# comment` lines (description, range, default). A missing file, or one lacking some keys, is
 * (re)written with the values in effect; unreadable values fall back to the default, numbers are
 * clamped into their range.
 */
public class ConfigManager {
    private static final Logger LOG = LoggerFactory.getLogger("nerolandcore/config");
    private static final List<ConfigSchema> SCHEMAS = new ArrayList<>();
    private static Path dir = Path.of("config");

    protected ConfigManager() {}

    /** Sets the config folder (host, before the mod initialises); schemas already registered are reloaded from it. */
    public static synchronized void configDir(Path configDir) {
        dir = configDir;
        for (ConfigSchema schema : SCHEMAS) {
            load(schema);
        }
    }

    public static synchronized void register(ConfigSchema schema) {
        if (!SCHEMAS.contains(schema)) {
            SCHEMAS.add(schema);
        }
        load(schema);
    }

    private static void load(ConfigSchema schema) {
        Path file = dir.resolve(schema.modId + ".properties");
        Properties props = new Properties();
        boolean rewrite = !Files.exists(file);
        boolean readable = true;
        if (!rewrite) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException | IllegalArgumentException failure) {
                // An unreadable file keeps the defaults and is left as it is.
                readable = false;
                LOG.warn("Config file {} could not be read ({}); using defaults", file, failure.getMessage());
            }
        }
        for (ConfigValue<?> value : schema.values()) {
            String text = props.getProperty(value.key);
            if (!value.load(text)) {
                LOG.warn("Config {}: value '{}' for {} is not valid; using the default {}",
                        file.getFileName(), text, value.key, value.defaultValue);
            }
            rewrite |= text == null && readable;
        }
        if (rewrite) {
            write(schema, file);
        }
    }

    private static void write(ConfigSchema schema, Path file) {
        StringBuilder out = new StringBuilder();
        out.append(comment(schema.description));
        for (ConfigValue<?> value : schema.values()) {
            out.append('\n').append(comment(value.comment));
            StringBuilder info = new StringBuilder();
            if (value.range != null) {
                info.append("Range: ").append(value.range).append(". ");
            }
            info.append("Default: ").append(value.defaultValue).append('.');
            if (!value.synced) {
                info.append(" Client-local (not synced from the server).");
            }
            out.append(comment(info.toString()));
            out.append(value.key).append(" = ").append(escape(String.valueOf(value.get()))).append('\n');
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            LOG.warn("Config file {} could not be written ({})", file, failure.getMessage());
        }
    }

    private static String comment(String text) {
        return text == null || text.isEmpty() ? "" : "# " + text.replace("\n", "\n# ") + "\n";
    }

    /** Escapes a value so Properties.load reads it back unchanged. */
    private static String escape(String value) {
        String escaped = value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
        return escaped.startsWith(" ") ? "\\" + escaped : escaped;
    }
}
