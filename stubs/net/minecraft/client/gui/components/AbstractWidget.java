// Stand-in for net.minecraft.client.gui.components.AbstractWidget (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    public boolean active;
    public void setMessage(Component message) { }
    public void setTooltip(Tooltip tooltip) { }
    public boolean visible;
    public boolean isMouseOver(double mouseX, double mouseY) { return false; }
    public int getX() { return 0; }
    public int getWidth() { return 0; }
    public int getY() { return 0; }
    public int getHeight() { return 0; }
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    protected AbstractWidget() {}
}
