// The stand-in host: plays the game server and one mod loader around the mod. It starts the mod the way
// the loader does, runs a server on a world folder and acts for players as the game would.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;
import za.co.weldedor.nerolandcore.config.ConfigManager;

public final class Host {
    /** The loader started in this process: like the game, one process runs one loader, once. */
    private static Loader started;
    private static String startedName;

    public final MinecraftServer server;
    private final Loader loader;
    private final Path world;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private Host(Loader loader, Path world, Consumer<String> out) {
        this.loader = loader;
        this.world = world;
        this.server = new MinecraftServer(world, RegistryAccess.BUILTIN, resources(world), out);
    }

    /** Starts the server on a world folder with the named loader (fabric, forge or neoforge). */
    public static synchronized Host start(String loaderName, Path world, Consumer<String> out) throws Exception {
        world = world.toAbsolutePath();
        Files.createDirectories(world);
        if (started == null) {
            Loader loader = switch (loaderName) {
                case "fabric" -> new FabricStart();
                default -> throw new IllegalArgumentException("Unknown loader " + loaderName);
            };
            // The loader's own jar holds its service files: only that loader's providers are found.
            URL services = Host.class.getClassLoader().getResource("loaders/" + loaderName + "/");
            Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {services}, Host.class.getClassLoader()));
            ConfigManager.configDir(world.resolveSibling("config"));
            loader.initialize();
            started = loader;
            startedName = loaderName;
        } else if (!startedName.equals(loaderName)) {
            throw new IllegalStateException("This process already runs " + startedName);
        }
        Host host = new Host(started, world, out);
        host.loader.registerCommands(host.dispatcher);
        host.loader.serverStarted(host.server);
        return host;
    }

    /** The mod's own data/ first, then each data pack of the world's datapacks/ folder. */
    private static CloseableResourceManager resources(Path world) {
        List<Path> roots = new ArrayList<>();
        try {
            URL own = Host.class.getClassLoader().getResource("data");
            if (own != null && own.getProtocol().equals("file")) {
                roots.add(Path.of(own.toURI()));
            }
            Path packs = world.resolve("datapacks");
            if (Files.isDirectory(packs)) {
                try (Stream<Path> list = Files.list(packs)) {
                    list.sorted().map(p -> p.resolve("data")).forEach(roots::add);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return () -> roots;
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " is online");
        }
        return player;
    }

    public ServerPlayer join(String name, int opLevel) throws IOException {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name, opLevel);
        // The game keeps a data file for each player who has been on the server.
        Path data = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
        Files.createDirectories(data.getParent());
        if (!Files.exists(data)) {
            Files.createFile(data);
        }
        server.getPlayerList().add(player);
        loader.joined(player);
        return player;
    }

    public void leave(String name) {
        ServerPlayer player = player(name);
        loader.left(player);
        server.getPlayerList().remove(player);
        player.setDisconnected();
    }

    /** Runs a command line as a player, or as the console when player is null. */
    public void command(ServerPlayer player, String line) {
        CommandSourceStack source = player != null
                ? new CommandSourceStack(server, player, player.getScoreboardName(), player.permissions())
                : CommandSourceStack.console(server);
        String input = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.getStats().increment(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
            }
            loader.serverTickEnd(server);
        }
    }

    public void reload() {
        CloseableResourceManager resources = resources(world);
        server.setResourceManager(resources);
        loader.dataPacksReloaded(server, resources, true);
    }

    public void save() {
        for (ServerLevel level : server.getAllLevels()) {
            level.getDataStorage().saveAll();
        }
    }

    /** Stops as the game does: players leave, the world is saved, then the server-stopped event. */
    public void stop() {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            leave(player.getScoreboardName());
        }
        save();
        server.setStopped();
        loader.serverStopped(server);
    }
}
