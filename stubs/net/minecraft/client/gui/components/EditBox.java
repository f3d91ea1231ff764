// Stand-in for net.minecraft.client.gui.components.EditBox (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    public void setResponder(Consumer<String> responder) { }
    public void setValue(String text) { }
    public String getValue() { return null; }
    public EditBox(Font font, int x, int y, int width, int height, Component message) {}
    public void setMaxLength(int length) { }
    public void setHint(Component hint) { }
    public boolean isMouseOver(double mouseX, double mouseY) { return false; }
    public boolean canConsumeInput() { return false; }
    public void setEditable(boolean editable) { }
    public boolean keyPressed(KeyEvent event) { return false; }
    protected EditBox() {}
}
