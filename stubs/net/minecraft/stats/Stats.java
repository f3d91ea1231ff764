// Stand-in for net.minecraft.stats.Stats (R): a plain replacement written from the mod's calls.
package net.minecraft.stats;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public class Stats {
    public static StatType<Identifier> CUSTOM = null;
    public static Identifier PLAY_TIME = null;
    protected Stats() {}
}
