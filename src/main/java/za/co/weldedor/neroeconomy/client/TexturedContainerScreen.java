/*
 * Base for textured container screens. extractContents draws the background texture, then the base
 * container pass, then the subclass foreground. label, labelRight and band add leftPos and topPos,
 * so subclasses use panel-local coordinates. keyPressed asks TextInputKeys where a key goes: a
 * focused editable EditBox gets every key except Escape and Tab, and Tab moves focus. trim
 * shortens text to a pixel width and wraps it in an ellipsis translation.
 */
package za.co.weldedor.neroeconomy.client;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.lwjgl.glfw.GLFW;

/**
 * Shared background and label pass for textured container screens. Subclasses
 * draw with panel-local coordinates; the helpers offset them to the panel.
 */
public abstract class TexturedContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * ARGB colors shared by subclasses; each has full alpha.
     */
    protected static final int TROUGH = 0xFF0B1119;
    protected static final int TITLE = 0xFFD6ECFF;
    protected static final int SUBTLE = 0xFF8DA0B4;
    protected static final int CREDIT = 0xFF38E6A1;
    protected static final int SELECTED = 0xFFFFD166;
    private static final String ELLIPSIS = "gui.neroeconomy.ellipsis";
    /**
     * Texture drawn by drawPanel; subclasses can override background() to change it.
     */
    private final Identifier background;

    protected TexturedContainerScreen(T menu, Inventory playerInventory, Component title,
                                      Identifier background, int panelWidth, int panelHeight) {
        super(menu, playerInventory, title, panelWidth, panelHeight);
        this.background = background;
    }

    /** Keys go to a focused text field, except Escape; the focus key moves focus. */
    @Override public boolean keyPressed(KeyEvent event) {
        // Only a focused EditBox that can consume input counts as typing.
        EditBox typing = getFocused() instanceof EditBox box && box.canConsumeInput() ? box : null;
        TextInputKeys.Route route = TextInputKeys.route(
            event.isEscape(), typing != null, event.key() == GLFW.GLFW_KEY_TAB);
        // When typing, the key is handled here and true is returned, so the base screen never sees
        // it; for example, the inventory key can't close the container while typing.
        if (route != TextInputKeys.Route.SCREEN && typing != null) {
            if (route == TextInputKeys.Route.FOCUS) {
                // Shift+Tab moves focus backward.
                moveFocus(!event.hasShiftDown());
            } else {
                typing.keyPressed(event);
            }
            return true;
        }
        return super.keyPressed(event);
    }

    private void moveFocus(boolean forward) {
        FocusNavigationEvent.TabNavigation navigation =
            new FocusNavigationEvent.TabNavigation(forward);
        ComponentPath path = nextFocusPath(navigation);
        // With no next element, focus is cleared and the search runs again from the start, so Tab
        // wraps around.
        if (path == null) {
            clearFocus();
            path = nextFocusPath(navigation);
        }
        if (path != null) changeFocus(path);
    }

    @Override public void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        // The panel is drawn first so slots and items appear on top of it, and the foreground is
        // drawn last, above both.
        drawPanel(extractor);
        super.extractContents(extractor, mouseX, mouseY, partialTick);
        extractForeground(extractor);
    }

    protected Identifier background() { return background; }

    protected void drawPanel(GuiGraphicsExtractor extractor) {
        // Copies the top-left imageWidth by imageHeight region of a 256 by 256 texture to the
        // panel origin.
        extractor.blit(RenderPipelines.GUI_TEXTURED, background(), leftPos, topPos, 0.0F, 0.0F,
            imageWidth, imageHeight, 256, 256);
    }

    /** Drawn after the base container pass. */
    protected void extractForeground(GuiGraphicsExtractor extractor) {}

    /** Draws the screen title and the player inventory title. */
    protected void extractLabels(GuiGraphicsExtractor extractor, int mouseX, int mouseY) {
        // Both labels are drawn without shadow, at the label fields and without the leftPos
        // offset.
        extractor.text(this.font, this.title, this.titleLabelX, this.titleLabelY, TITLE, false);
        extractor.text(this.font, this.playerInventoryTitle, this.inventoryLabelX,
            this.inventoryLabelY, SUBTLE, false);
    }

    protected void label(GuiGraphicsExtractor g, Component text, int dx, int dy, int color) {
        g.text(font, text, leftPos + dx, topPos + dy, color, false);
    }

    protected void labelRight(GuiGraphicsExtractor g, Component text, int dxRight, int dy, int color) {
        // Right-aligned: the text starts at the right edge minus its width, so an edge at 165 and
        // a 40 px text start at 125.
        g.text(font, text, leftPos + dxRight - font.width(text), topPos + dy, color, false);
    }

    protected void band(GuiGraphicsExtractor g, int dx, int dy, int w, int h, int color) {
        int x = leftPos + dx, y = topPos + dy;
        g.fill(x, y, x + w, y + h, color);
    }

    /** Clip by glyphs and reserve ellipsis width inside a panel-local limit. */
    protected Component trim(Component text, int maxWidth) {
        // The whole flattened string is measured first; text that fits is returned as is, with its
        // style.
        String raw = text.getString();
        if (font.width(raw) <= maxWidth) return text;
        // The width of the ellipsis format, measured with an empty argument, is taken off the
        // limit. For example, 129 minus a 9 px ellipsis leaves 120, and a negative result becomes
        // 0.
        int budget = Math.max(0, maxWidth - font.width(Component.translatable(ELLIPSIS, "")));
        StringBuilder kept = new StringBuilder();
        int used = 0;
        for (int i = 0; i < raw.length(); i++) {
            // Characters are measured one at a time and stop at the first that would overflow, so
            // the kept text is a prefix.
            int width = font.width(String.valueOf(raw.charAt(i)));
            if (used + width > budget) break;
            kept.append(raw.charAt(i));
            used += width;
        }
        // The result is plain text inside the ellipsis translation; style from the original
        // component is not kept.
        return Component.translatable(ELLIPSIS, kept.toString());
    }
}
