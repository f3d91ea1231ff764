// Stand-in for net.minecraft.client.gui.ComponentPath (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface ComponentPath {
}
