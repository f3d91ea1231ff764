/*
 * Static helpers forward screen drawing calls to a passed GuiGraphicsExtractor: textured blits, a
 * one-pixel rectangle outline, wrapped text, item icons, tooltips and widget rendering. No state
 * is kept; each call acts only on the graphics object given.
 */
package za.co.weldedor.neroeconomy.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Screen graphics calls kept in one place. */
public final class GuiCompat {
    /**
     * Private so the class is only used through its static methods.
     */
    private GuiCompat() {}

    public static void blit(GuiGraphicsExtractor g, Identifier texture, int x, int y, float u, float v,
                            int w, int h, int texW, int texH) {
        // texW and texH give the full texture size, against which u and v are mapped.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h, texW, texH);
    }

    /**
     * Top and bottom rows span the full width; the side columns run from y+1 to y+h-1 so corners
     * are not drawn twice. For w=10, h=4 at 0,0 the sides cover rows 1 to 2 only.
     */
    public static void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    public static void wrapped(GuiGraphicsExtractor g, Font font, FormattedText text,
                               int x, int y, int width, int color) {
        g.textWithWordWrap(font, text, x, y, width, color, false);
    }

    public static void item(GuiGraphicsExtractor g, ItemStack stack, int x, int y) {
        g.item(stack, x, y);
    }

    /** Does nothing here. */
    public static void nextStratum(GuiGraphicsExtractor g) {
    }

    public static void tooltip(GuiGraphicsExtractor g, Font font, List<FormattedCharSequence> lines, int x, int y) {
        // The tooltip is queued for the next frame rather than drawn at once, so it must be set
        // again each frame it should stay visible.
        g.setTooltipForNextFrame(font, lines, x, y);
    }

    public static void widget(AbstractWidget widget, GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
