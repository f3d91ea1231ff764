// Stand-in for net.minecraft.client.gui.components.Tooltip: a widget's hover text, wrapped at 170 px.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) { return new Tooltip(message); }

    /**
     * Splits the text on every call; the game's tooltip caches the split lines.
     */
    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) { return splitTooltip(minecraft, message); }

    public static List<FormattedCharSequence> splitTooltip(Minecraft minecraft, Component message) {
        return minecraft.font.split(message, 170);
    }
}
