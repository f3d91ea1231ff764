// Stand-in for net.minecraft.stats.StatsCounter (R): a plain replacement written from the mod's calls.
package net.minecraft.stats;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class StatsCounter {
    public int getValue(Stat<?> stat) { return 0; }
    protected StatsCounter() {}
}
