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
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.stats.Stats;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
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
        // The config folder is read at each start, before the mod is initialised on the first one.
        ConfigManager.configDir(world.resolveSibling("config"));
        if (started == null) {
            Loader loader = switch (loaderName) {
                case "fabric" -> new FabricStart();
                case "forge" -> new ForgeStart();
                case "neoforge" -> new NeoForgeStart();
                default -> throw new IllegalArgumentException("Unknown loader " + loaderName);
            };
            // The loader's own jar holds its service files: only that loader's providers are found. Like the
            // loader, it loads the classes of the mod jars in the mods folder.
            Path mods = world.resolveSibling("mods");
            ClassLoader parent = Host.class.getClassLoader();
            List<URL> classPath = new ArrayList<>(List.of(parent.getResource("loaders/" + loaderName + "/")));
            for (Path jar : ForgeStart.files(mods, ".jar")) {
                classPath.add(jar.toUri().toURL());
            }
            Thread.currentThread().setContextClassLoader(new URLClassLoader(classPath.toArray(URL[]::new), parent));
            loader.initialize();
            loader.otherMods(mods);
            started = loader;
            startedName = loaderName;
        } else if (!startedName.equals(loaderName)) {
            throw new IllegalStateException("This process already runs " + startedName);
        }
        // A client still on an earlier server of this process is not on the new one.
        Minecraft.getInstance().disconnect();
        Host host = new Host(started, world, out);
        BuiltInRegistries.loadTags(host.server.getResourceManager());
        gameMode(host.dispatcher);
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

    /** The loader, for console lines that fire its events. */
    Loader loader() { return loader; }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " is online");
        }
        return player;
    }

    /** The game keeps a data file for each player who has been on the server, with the player's inventory. */
    private Path playerData(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    public ServerPlayer join(String name, int opLevel) throws IOException {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name, opLevel);
        Path data = playerData(player);
        Files.createDirectories(data.getParent());
        if (!Files.exists(data)) {
            Files.createFile(data);
        } else if (Files.size(data) > 0) {
            ContainerHelper.loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(),
                    NbtIo.readCompressed(data)), player.getInventory().getNonEquipmentItems());
        }
        server.getPlayerList().add(player);
        // The game's client plays as the first player to join (console line `client` picks another).
        if (Minecraft.getInstance().player == null) {
            Minecraft.getInstance().connect(player);
        }
        loader.joined(player);
        return player;
    }

    /** The player leaves; once the open menu has closed, the inventory is saved in the player's data file. */
    public void leave(String name) throws IOException {
        ServerPlayer player = player(name);
        loader.left(player);
        if (ClientPacketListener.of(player) != null) {
            Minecraft.getInstance().disconnect();
        }
        server.getPlayerList().remove(player);
        player.setDisconnected();
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.registryAccess());
        ContainerHelper.saveAllItems(output, player.getInventory().getNonEquipmentItems());
        NbtIo.writeCompressed(output.buildResult(), playerData(player));
    }

    /**
     * The game's /gamemode for operators (level 2), for the player running it or a named one. The stand-in's
     * players know survival and creative only.
     */
    private static void gameMode(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String mode : List.of("survival", "creative")) {
            dispatcher.register(Commands.literal("gamemode").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal(mode).executes(c -> gameMode(c.getSource(), c.getSource().getPlayer(), mode))
                            .then(Commands.argument("target", EntityArgument.player())
                                    .executes(c -> gameMode(c.getSource(), EntityArgument.getPlayer(c, "target"), mode)))));
        }
    }

    private static int gameMode(CommandSourceStack source, ServerPlayer player, String mode) throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        if (player.isCreative() == mode.equals("creative")) {
            return 0;
        }
        player.setCreative(mode.equals("creative"));
        String name = mode.equals("creative") ? "Creative Mode" : "Survival Mode";
        if (player == source.getPlayer()) {
            source.sendSuccess(() -> Component.literal("Set own game mode to " + name), true);
        } else {
            player.sendSystemMessage(Component.literal("Your game mode has been updated to " + name));
            source.sendSuccess(() -> Component.literal("Set " + player.getScoreboardName() + "'s game mode to " + name), true);
        }
        return 1;
    }

    /** Runs a command line as a player, or as the console when player is null. */
    public void command(ServerPlayer player, String line) {
        CommandSourceStack source = player != null ? source(player) : CommandSourceStack.console(server);
        String input = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /** What the game offers a player who presses Tab after typing the start of a command. */
    public List<String> complete(ServerPlayer player, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        return dispatcher.getCompletionSuggestions(input, source(player)).join().getList();
    }

    /** The source of a command the player runs. */
    static CommandSourceStack source(ServerPlayer player) {
        return new CommandSourceStack(player.getServer(), player, player.getScoreboardName(), player.permissions());
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.getStats().increment(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
            }
            loader.serverTickEnd(server);
            Minecraft.getInstance().tick();
            loader.clientTick(Minecraft.getInstance());
        }
    }

    /** The victim dies from the source: the game marks it dead, then the loader's death event fires. A player respawns. */
    public void kill(LivingEntity victim, DamageSource source) {
        victim.die();
        loader.died(victim, source);
        if (victim instanceof ServerPlayer player) {
            player.respawn();
        }
    }

    public void reload() {
        CloseableResourceManager resources = resources(world);
        server.setResourceManager(resources);
        BuiltInRegistries.loadTags(resources);
        loader.dataPacksReloaded(server, resources, true);
    }

    public void save() {
        for (ServerLevel level : server.getAllLevels()) {
            level.save();
        }
    }

    /** Stops as the game does: players leave, the world is saved, then the server-stopped event. */
    public void stop() throws IOException {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            leave(player.getScoreboardName());
        }
        save();
        server.setStopped();
        loader.serverStopped(server);
    }
}
