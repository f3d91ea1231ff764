// Stand-in for net.minecraft.client.input.KeyEvent (I): a plain replacement written from the mod's calls.
package net.minecraft.client.input;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public record KeyEvent (int key, int scancode, int modifiers) {
    public boolean isEscape() { return false; }
    public boolean hasShiftDown() { return false; }
}
