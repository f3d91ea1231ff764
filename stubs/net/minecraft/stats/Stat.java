// Stand-in for net.minecraft.stats.Stat (R): a plain replacement written from the mod's calls.
package net.minecraft.stats;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class Stat <T> {
    protected Stat() {}
}
