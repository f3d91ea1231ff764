package za.co.weldedor.neroeconomy.client;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.gallery.GalleryLayout;
import za.co.weldedor.neroeconomy.platform.Services;

/**
 * Development tool: screenshots of the showcase that {@code /eco gallery} builds. The
 * client command {@code /gallery_capture}, run where the gallery was built, walks the camera
 * through {@link GalleryLayout#shots} one pose per tick and saves a screenshot of each.
 */
public final class GalleryCaptureHarness {
    /** Poses still to frame; empty when no capture runs. */
    private static final Deque<GalleryLayout.Pose> pending = new ArrayDeque<>();
    /** The pose framed on the last tick, shot on this one once its frame was drawn. */
    private static GalleryLayout.Pose framed;

    private GalleryCaptureHarness() {}

    /** Only in a development environment. */
    public static boolean available() {
        return Services.PLATFORM.isDevelopmentEnvironment();
    }

    public static <S> void registerClientCommands(CommandDispatcher<S> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<S>literal("gallery_capture").executes(context -> start()));
    }

    /** Queues every pose around the player's block position, the origin the gallery builder takes. */
    private static int start() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0;
        BlockPos at = player.blockPosition();
        pending.clear();
        pending.addAll(GalleryLayout.shots(at.getX(), at.getY(), at.getZ()));
        framed = null;
        return pending.size();
    }

    /** Shoots the pose framed on the last tick, then frames the next one. */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (framed != null) {
            Screenshot.grab(minecraft.gameDirectory, "gallery_" + framed.shot() + ".png",
                    minecraft.getMainRenderTarget(), 1, message -> NeroEconomyCommon.LOGGER.info("[NeroEconomy] {}", message.getString()));
            framed = null;
        }
        LocalPlayer player = minecraft.player;
        if (player == null) {
            pending.clear();
            return;
        }
        framed = pending.poll();
        if (framed == null) return;
        // The pose gives the eye position and a point to look at; the player stands below the eye.
        double dx = framed.targetX() - framed.cameraX();
        double dy = framed.targetY() - framed.cameraY();
        double dz = framed.targetZ() - framed.cameraZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        player.snapTo(framed.cameraX(), framed.cameraY() - player.getEyeHeight(), framed.cameraZ(), yaw, pitch);
    }
}
