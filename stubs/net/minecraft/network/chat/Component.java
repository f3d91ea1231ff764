// Stand-in for net.minecraft.network.chat.Component (R): a plain replacement written from the mod's calls.
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface Component extends FormattedText {
    static MutableComponent translatable(String key, Object... args) { return null; }
    static MutableComponent translatable(String key) { return null; }
    static MutableComponent literal(String text) { return null; }
    static MutableComponent empty() { return null; }
    default MutableComponent copy() { return null; }
    default String getString() { return null; }
}
