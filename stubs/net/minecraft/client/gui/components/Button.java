// Stand-in for net.minecraft.client.gui.components.Button (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    public static Button.Builder builder(Component message, Button.OnPress onPress) { return null; }
    protected Button() {}
    public static class Builder {
        public Button build() { return null; }
        public Button.Builder tooltip(Tooltip tooltip) { return this; }
        public Button.Builder bounds(int x, int y, int width, int height) { return this; }
        protected Builder() {}
    }
    public interface OnPress {
        void onPress(Button button);
    }
}
