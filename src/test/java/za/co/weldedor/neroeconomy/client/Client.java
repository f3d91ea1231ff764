package za.co.weldedor.neroeconomy.client;

import java.nio.file.Files;
import java.nio.file.Path;

import za.co.weldedor.neroeconomy.TestServer;

/** Starts a server whose players can spend their starting balance at once, and reads the client's screen. */
final class Client {
    private Client() {}

    /** The first player is an operator (level 4); each gets 1000 credits, unlocked. */
    static TestServer start(Path dir, String... players) throws Exception {
        return startWith(dir, "", players);
    }

    /** As start, with more config lines. */
    static TestServer startWith(Path dir, String config, String... players) throws Exception {
        Path file = dir.resolve("config/neroeconomy.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "telemetryEnabled = false\nstartingBalance = 1000\nstartingBalanceVestMinutes = 0\n" + config);
        TestServer server = TestServer.start(dir);
        for (int i = 0; i < players.length; i++) {
            server.run("join " + players[i] + (i == 0 ? " 4" : ""));
            server.said(players[i]);
        }
        return server;
    }

    /** What the client's open screen shows now. */
    static String screen(TestServer server) throws Exception {
        server.said("client");
        server.run("screen");
        return server.text("client");
    }
}
