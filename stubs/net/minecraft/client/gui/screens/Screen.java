// Stand-in for net.minecraft.client.gui.screens.Screen (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Screen(Component title) {}
    public int width;
    public int height;
    protected void rebuildWidgets() { }
    protected <T extends GuiEventListener> T addRenderableWidget(T widget) { return null; }
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    protected Font font;
    protected Component title;
    protected void init() { }
    public void removed() { }
    protected <T extends GuiEventListener> T addWidget(T widget) { return null; }
    public List<? extends GuiEventListener> children() { return null; }
    public void setFocused(GuiEventListener focused) { }
    public void onClose() { }
    protected Minecraft minecraft;
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    public void setDragging(boolean dragging) { }
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public boolean isDragging() { return false; }
    public GuiEventListener getFocused() { return null; }
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
    public boolean keyPressed(KeyEvent event) { return false; }
    protected ComponentPath nextFocusPath(FocusNavigationEvent event) { return null; }
    public void clearFocus() { }
    protected void changeFocus(ComponentPath path) { }
    protected Screen() {}
}
