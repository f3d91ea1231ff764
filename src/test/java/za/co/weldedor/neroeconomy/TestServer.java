package za.co.weldedor.neroeconomy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        Path config = dir.resolve("config/neroeconomy.properties");
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, "telemetryEnabled = false\n");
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
