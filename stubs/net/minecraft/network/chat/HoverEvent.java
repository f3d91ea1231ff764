// Stand-in for net.minecraft.network.chat.HoverEvent (I): a plain replacement written from the mod's calls.
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface HoverEvent {
    public record ShowText (Component value) implements HoverEvent {
    }
}
