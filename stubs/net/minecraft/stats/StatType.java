// Stand-in for net.minecraft.stats.StatType (R): a plain replacement written from the mod's calls.
package net.minecraft.stats;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class StatType <T> {
    public Stat<T> get(T value) { return null; }
    protected StatType() {}
}
