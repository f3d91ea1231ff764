// Stand-in for net.minecraft.network.chat.Style (I): a plain replacement written from the mod's calls.
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.ChatFormatting;

public class Style {
    public Style withHoverEvent(HoverEvent event) { return this; }
    public Style withClickEvent(ClickEvent event) { return this; }
    public Style withUnderlined(Boolean underlined) { return this; }
    public Style withColor(ChatFormatting color) { return this; }
    protected Style() {}
}
