// Stand-in for net.minecraft.client.input.MouseButtonEvent (I): a plain replacement written from the mod's calls.
package net.minecraft.client.input;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public record MouseButtonEvent (double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
}
