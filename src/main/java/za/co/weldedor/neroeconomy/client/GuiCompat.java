package za.co.weldedor.neroeconomy.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Screen graphics calls kept in one place. */
public final class GuiCompat {
    private GuiCompat() {}

    /**
     * u and v are the texture offset; texW and texH the full texture size. The hub passes 256 by
     * 256.
     */
    public static void blit(GuiGraphics g, ResourceLocation texture, int x, int y, float u, float v,
                            int w, int h, int texW, int texH) {
        g.m_280163_(texture, x, y, u, v, w, h, texW, texH);
    }

    /**
     * x, y are the top-left corner; w, h the size.
     */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280637_(x, y, w, h, color);
    }

    public static void wrapped(GuiGraphics g, Font font, FormattedText text,
                               int x, int y, int width, int color) {
        g.m_280554_(font, text, x, y, width, color);
    }

    public static void item(GuiGraphics g, ItemStack stack, int x, int y) {
        g.m_280480_(stack, x, y);
    }

    /** Does nothing here. */
    public static void nextStratum(GuiGraphics g) {
    }

    /**
     * x and y are where the tooltip is anchored.
     */
    public static void tooltip(GuiGraphics g, Font font, List<FormattedCharSequence> lines, int x, int y) {
        g.m_280245_(font, lines, x, y);
    }

    public static void widget(AbstractWidget widget, GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        widget.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
