// The stand-in host's console: a person acts through it as players and as the server console.
// Usage: Console [fabric|forge|neoforge] <world folder> [script file]; lines come from the script or stdin.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class Console {
    /** Each group of console lines; a line goes to the first group that knows its first word. */
    private static final List<Lines> GROUPS = List.of(new ServerLines(), new ItemLines(), new CoreLines(), new BlockLines(), new ClientLines());

    private final Host host;
    private final Consumer<String> out;

    public Console(Host host, Consumer<String> out) {
        this.host = host;
        this.out = out;
    }

    /** Runs one console line; returns false once the server has stopped. */
    public boolean run(String line) throws Exception {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        String[] words = line.split("\\s+");
        if (words[0].equals("help")) {
            GROUPS.forEach(group -> out.accept(group.help()));
            return true;
        }
        for (Lines group : GROUPS) {
            if (group.run(host, line, words, out)) {
                return !host.server.isStopped();
            }
        }
        out.accept("Unknown line; type help");
        return true;
    }

    public static void main(String[] args) throws Exception {
        boolean named = args.length > 0 && java.util.List.of("fabric", "forge", "neoforge").contains(args[0]);
        String loader = named ? args[0] : "fabric";
        int next = named ? 1 : 0;
        Path world = Path.of(args.length > next ? args[next] : "world");
        Consumer<String> out = System.out::println;
        Host host = Host.start(loader, world, out);
        Console console = new Console(host, out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        BufferedReader reader = args.length > next + 1
                ? Files.newBufferedReader(Path.of(args[next + 1]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Thread input = new Thread(() -> {
            try (reader) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.put(line);
                }
                lines.put("stop");
            } catch (Exception e) {
                lines.add("stop");
            }
        }, "console input");
        input.setDaemon(true);
        input.start();
        out.accept("Server started (" + loader + ") on " + world.toAbsolutePath() + "; type help");
        // The server thread runs the tasks other threads submit while it waits for the next line.
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            host.server.runTasks();
            if (line == null) {
                continue;
            }
            try {
                if (!console.run(line)) {
                    break;
                }
            } catch (Exception | LinkageError e) {
                out.accept("Error: " + e);
            }
        }
        System.exit(0);
    }
}
