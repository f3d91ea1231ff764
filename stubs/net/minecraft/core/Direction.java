// Stand-in for net.minecraft.core.Direction (P): a plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public enum Direction {
    DOWN, SOUTH, WEST, NORTH, EAST;
}
