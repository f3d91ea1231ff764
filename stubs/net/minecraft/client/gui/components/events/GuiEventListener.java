// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components.events;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    default boolean mouseReleased(MouseButtonEvent event) { return false; }
    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
}
