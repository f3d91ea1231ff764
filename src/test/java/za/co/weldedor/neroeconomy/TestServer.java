package za.co.weldedor.neroeconomy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import host.Console;
import host.Host;

/**
 * Starts the stand-in host on a world folder the way its launcher does, runs console lines and keeps
 * what each player or the console received. Telemetry is switched off in the config file first.
 */
public final class TestServer {
    private final Path dir;
    private final String loader;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    public final Host host;
    private final Console console;

    private TestServer(Path dir, String loader) throws Exception {
        this.dir = dir;
        this.loader = loader;
        if (!Files.exists(config(dir))) {
            writeConfig(dir);
        }
        host = Host.start(loader, dir.resolve("world"), lines::add);
        console = new Console(host, lines::add);
    }

    public static TestServer start(Path dir) throws Exception {
        return new TestServer(dir, "fabric");
    }

    public static TestServer start(Path dir, String loader) throws Exception {
        return new TestServer(dir, loader);
    }

    /** Writes the config (telemetry off, then each given line) and starts the server on it. */
    public static TestServer withConfig(Path dir, String... configLines) throws Exception {
        writeConfig(dir, configLines);
        return start(dir);
    }

    private static Path config(Path dir) {
        return dir.resolve("config/neroeconomy.properties");
    }

    private static void writeConfig(Path dir, String... lines) throws IOException {
        String text = Arrays.stream(lines).map(line -> line + "\n").collect(Collectors.joining());
        write(config(dir), "telemetryEnabled = false\n" + text);
    }

    /** Writes a file of a data pack in the world folder the server on dir uses; path starts with the pack's name. */
    public static void writeDatapack(Path dir, String path, String text) throws IOException {
        write(dir.resolve("world/datapacks").resolve(path), text);
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Stops this server and starts a new one on the same world folder. */
    public TestServer restart() throws Exception {
        run("stop");
        return new TestServer(dir, loader);
    }

    public Path world() {
        return dir.resolve("world");
    }

    public TestServer run(String... consoleLines) throws Exception {
        for (String line : consoleLines) {
            console.run(line);
        }
        return this;
    }

    /** Joins each player ("name" or "name level") and drops what the join told them. */
    public TestServer join(String... players) throws Exception {
        for (String player : players) {
            run("join " + player);
            said(player.split(" ")[0]);
        }
        return this;
    }

    /** What the named player (or "console") received since the last call, then forgets it. */
    public List<String> said(String name) {
        String prefix = "[" + name + "] ";
        List<String> found = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                found.add(line.substring(prefix.length()));
                lines.remove(line);
            }
        }
        return found;
    }

    /** All the named player received since the last call, as one text. */
    public String text(String name) {
        return String.join("\n", said(name));
    }
}
