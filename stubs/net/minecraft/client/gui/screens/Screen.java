// Stand-in for net.minecraft.client.gui.screens.Screen: a screen with its widgets, focus and dragging;
// clicks go to the widget under the mouse, keys to the focused one, Escape closes and Tab moves focus.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Unlike the game's screen, only Tab moves focus, and only between active, visible AbstractWidgets
 * added directly to this screen, in the order added; arrow keys give no focus path.
 */
public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<GuiEventListener> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    /** The screen is shown in a window of the given size: its widgets are (re)built. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() { }

    protected void rebuildWidgets() {
        renderables.clear();
        children.clear();
        clearFocus();
        init();
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() { return children; }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener widget : List.copyOf(renderables)) {
            if (widget instanceof AbstractWidget drawn) {
                drawn.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    public void tick() { }
    public void removed() { }

    public void onClose() { minecraft.setScreen(null); }

    // ----- focus ---------------------------------------------------------------

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
    }

    public void clearFocus() { setFocused(null); }

    protected void changeFocus(ComponentPath path) { setFocused(path.component()); }

    /** The next (or previous) active, visible widget after the focused one; null past the end. */
    protected ComponentPath nextFocusPath(FocusNavigationEvent event) {
        if (!(event instanceof FocusNavigationEvent.TabNavigation tab)) {
            return null;
        }
        List<GuiEventListener> focusable = children.stream()
                .filter(child -> child instanceof AbstractWidget widget && widget.active && widget.visible).toList();
        int at = focused == null ? (tab.forward() ? -1 : focusable.size()) : focusable.indexOf(focused);
        int next = tab.forward() ? at + 1 : at - 1;
        return next >= 0 && next < focusable.size() ? ComponentPath.leaf(focusable.get(next)) : null;
    }

    // ----- mouse and keys --------------------------------------------------------

    public boolean isDragging() { return dragging; }
    public void setDragging(boolean dragging) { this.dragging = dragging; }

    /** The first widget under the mouse gets the click, and the focus if it took it. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(event.x(), event.y())) {
                if (child.mouseClicked(event, doubleClick)) {
                    setFocused(child);
                    if (event.button() == 0) {
                        setDragging(true);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            return focused != null && focused.mouseReleased(event);
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    public boolean keyPressed(KeyEvent event) {
        // Always closes here; the game's screen first asks shouldCloseOnEsc, which a screen can
        // override.
        if (event.isEscape()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) {
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_TAB) {
            FocusNavigationEvent.TabNavigation tab = new FocusNavigationEvent.TabNavigation(!event.hasShiftDown());
            ComponentPath path = nextFocusPath(tab);
            if (path == null) {
                clearFocus();
                path = nextFocusPath(tab);
            }
            if (path != null) {
                changeFocus(path);
            }
        }
        return false;
    }
}
