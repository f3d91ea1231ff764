// Stand-in for net.minecraft.client.gui.Font (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int width(FormattedText text) { return 0; }
    public int width(String text) { return 0; }
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) { return null; }
    protected Font() {}
}
