// Stand-in for net.minecraft.client.gui.components.Tooltip (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    public static Tooltip create(Component message) { return null; }
    public static List<FormattedCharSequence> splitTooltip(Minecraft minecraft, Component message) { return null; }
    protected Tooltip() {}
}
