// Stand-in for net.minecraft.client.Minecraft: the game client, playing as one player of the server in this
// process. It holds that player, its level, connection and game mode, the open screen, and the client
// thread's task queue; it ticks with the server.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class Minecraft {
    /** The GUI-scaled window size screens are laid out in (1920x1080 at GUI scale 3). */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Options options = new Options();
    /** The game's folder (screenshots go under it): the folder of the server's world here. */
    public File gameDirectory = new File(".");
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private ClientPacketListener connection;
    private final RenderTarget mainRenderTarget = new RenderTarget(1920, 1080);
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    public static Minecraft getInstance() { return INSTANCE; }

    public ClientPacketListener getConnection() { return connection; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /** Runs the task on the client thread: now, or once the client's current work is done. */
    public void execute(Runnable task) {
        tasks.add(task);
        if (!running) {
            run(() -> { });
        }
    }

    /** Does one piece of client work (a click, a key, a tick), then the tasks it queued, in order. */
    public void run(Runnable work) {
        if (running) {
            work.run();
            return;
        }
        running = true;
        try {
            if (player != null) {
                player.syncFromServer();
            }
            work.run();
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
        } finally {
            running = false;
        }
    }

    /** One client tick: the open screen ticks. */
    public void tick() {
        run(() -> {
            if (screen != null) {
                screen.tick();
            }
        });
    }

    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, WIDTH, HEIGHT);
        }
    }

    /** The client joins the server as this player (in the game it logs in over the network); an open window shows. */
    public void connect(ServerPlayer serverPlayer) {
        disconnect();
        ServerPlayer.menuSync = ClientPacketListener.MENU_SYNC;
        gameDirectory = serverPlayer.getServer().getWorldPath(LevelResource.ROOT).normalize().getParent().toFile();
        connection = new ClientPacketListener(this, serverPlayer);
        level = new ClientLevel(connection, serverPlayer.level().dimension());
        gameMode = new MultiPlayerGameMode(connection);
        player = new LocalPlayer(this, level, connection);
        connection.showOpenMenu();
    }

    /** The client leaves the server: its screen closes and it has no player. */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        setScreen(null);
        tasks.clear();
        player = null;
        level = null;
        gameMode = null;
        connection = null;
    }
}
