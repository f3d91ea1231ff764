package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.weldedor.neroeconomy.TestServer;

/** The trading tests' config and common start, and reading ids from replies. */
final class Trade {
    /** Config line: no handbook gift on first join, so a given stack lands in the hand. */
    static final String NO_HANDBOOK = "giveHandbookOnFirstJoin = false";
    private static final Pattern SHORT = Pattern.compile("\\b[0-9a-f]{8}\\b");
    private static final Pattern FULL = Pattern.compile("\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b");

    private Trade() {
    }

    /** A trading server where Alice and Bob have joined and been given 1000 credits each. */
    static TestServer aliceAndBob(Path dir) throws Exception {
        TestServer server = TestServer.withConfig(dir, NO_HANDBOOK)
                .run("join Alice", "join Bob", "/eco admin give Alice 1000", "/eco admin give Bob 1000");
        server.said("console");
        return server;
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
