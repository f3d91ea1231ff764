// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor: collects what a screen draws. Nothing is
// rendered; each string, item and tooltip is recorded in order with its position, so it can be read as text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public enum Kind { TEXT, ITEM, TOOLTIP }

    /** One thing drawn, at its screen position. */
    public record Drawn(Kind kind, int x, int y, String text) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private int offsetX;
    private int offsetY;

    public List<Drawn> drawn() { return drawn; }

    /** Moves the origin of what is drawn next (the game's pose translation). */
    public void translate(int x, int y) {
        offsetX += x;
        offsetY += y;
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        add(Kind.TEXT, x, y, text.getString());
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {
        add(Kind.TEXT, x, y, Font.string(text));
    }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            add(Kind.ITEM, x, y, stack.toString());
        }
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        List<String> text = lines.stream().map(Object::toString).toList();
        add(Kind.TOOLTIP, x, y, String.join(" ", text));
    }

    private void add(Kind kind, int x, int y, String text) {
        if (!text.isBlank()) {
            drawn.add(new Drawn(kind, x + offsetX, y + offsetY, text));
        }
    }
}
