package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.weldedor.neroeconomy.TestServer;

/** Starts a server for the trading tests (no handbook gift, so a given stack lands in the hand) and reads ids from replies. */
final class Trade {
    private static final Pattern SHORT = Pattern.compile("\\b[0-9a-f]{8}\\b");
    private static final Pattern FULL = Pattern.compile("\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b");

    private Trade() {
    }

    static TestServer start(Path dir, String... config) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/neroeconomy.properties"), "telemetryEnabled = false\ngiveHandbookOnFirstJoin = false\n"
                + String.join("\n", config) + "\n");
        return TestServer.start(dir);
    }

    /** The first short (8-hex) id in the text. */
    static String shortId(String text) {
        return first(SHORT, text);
    }

    /** The first full UUID in the text. */
    static String uuid(String text) {
        return first(FULL, text);
    }

    private static String first(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        assertTrue(m.find(), text);
        return m.group();
    }
}
