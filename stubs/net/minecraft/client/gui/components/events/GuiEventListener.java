// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener: something on a screen that takes
// mouse clicks, keys and focus.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    default boolean mouseReleased(MouseButtonEvent event) { return false; }
    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
    default boolean keyPressed(KeyEvent event) { return false; }
    /**
     * Focus has defaults here; in the game both focus methods are abstract.
     */
    default void setFocused(boolean focused) { }
    default boolean isFocused() { return false; }
}
