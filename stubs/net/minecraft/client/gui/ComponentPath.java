// Stand-in for net.minecraft.client.gui.ComponentPath: the element a focus move lands on.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {
    GuiEventListener component();

    static ComponentPath leaf(GuiEventListener component) {
        return () -> component;
    }
}
