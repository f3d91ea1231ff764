// Stand-in for net.minecraft.server.MinecraftServer: the game server the host runs (players, levels,
// ticks, the server thread's task queue, the world folder).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final RegistryAccess registryAccess;
    private final Consumer<String> out;
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ResourceManager resourceManager;
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private volatile boolean stopped;

    public MinecraftServer(Path worldDir, RegistryAccess registryAccess, ResourceManager resourceManager, Consumer<String> out) {
        this.worldDir = worldDir;
        this.registryAccess = registryAccess;
        this.resourceManager = resourceManager;
        this.out = out;
        // Only the three vanilla dimensions exist here, each built at once; the game creates its
        // levels from the world's dimension settings.
        for (String dim : List.of("overworld", "the_nether", "the_end")) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", dim));
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.values().iterator().next(); }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }
    public int getTickCount() { return tickCount; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public boolean isStopped() { return stopped; }
    public void setStopped() { stopped = true; }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id());
    }

    public LevelData.RespawnData getRespawnData() {
        // Spawn is always the overworld at 0, 64, 0 with both angles 0 here, while the game takes
        // it from the saved level data.
        return new LevelData.RespawnData(new GlobalPos(overworld().dimension(), new BlockPos(0, 64, 0)), 0f, 0f);
    }

    /** Prints what reaches a player or the console, with the receiver's name. */
    public void tell(String receiver, Component message) {
        out.accept("[" + receiver + "] " + message.getString());
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) {
            // On the server thread an exception from the task is thrown to the caller here,
            // whereas the game's submit returns a future completed exceptionally with it.
            return CompletableFuture.completedFuture(task.get());
        }
        CompletableFuture<V> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /** Runs the tasks other threads submitted. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** One game tick: submitted tasks, then the levels' tick. */
    public void tickServer() {
        runTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }
}
