// Stand-in for net.minecraft.client.Screenshot: saves the current frame under <game dir>/screenshots.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    /** Nothing is rendered here, so no image is written; the outcome is reported as the game does. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> messages) {
        messages.accept(Component.translatable("screenshot.success", name));
    }
}
