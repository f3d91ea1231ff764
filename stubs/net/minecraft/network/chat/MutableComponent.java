// Stand-in for net.minecraft.network.chat.MutableComponent (R): a plain replacement written from the mod's calls.
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    public MutableComponent withStyle(UnaryOperator<Style> updater) { return this; }
    public MutableComponent append(Component sibling) { return this; }
    public MutableComponent append(String text) { return this; }
    public String getString() { return null; }
    public MutableComponent withStyle(ChatFormatting format) { return this; }
    protected MutableComponent() {}
}
