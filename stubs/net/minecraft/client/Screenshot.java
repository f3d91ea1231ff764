// Stand-in for net.minecraft.client.Screenshot: saves the current frame as <game dir>/screenshots/<name>. Nothing
// is rendered here, so the frame is a blank image of the window's size.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> messages) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(target.width / downscale, target.height / downscale, BufferedImage.TYPE_INT_RGB),
                    "png", file);
            messages.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException e) {
            messages.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
