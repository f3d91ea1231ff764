// Stand-in for net.minecraft.world.level.block.Blocks (I): a plain replacement written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class Blocks {
    public static Block SMOOTH_QUARTZ = null;
    public static Block QUARTZ_PILLAR = null;
    public static Block CHISELED_QUARTZ_BLOCK = null;
    public static Block SMOOTH_STONE = null;
    public static Block POLISHED_ANDESITE = null;
    public static Block POLISHED_DEEPSLATE = null;
    public static Block CHISELED_DEEPSLATE = null;
    public static Block CHEST = null;
    public static Block IRON_BLOCK = null;
    public static Block BARREL = null;
    public static Block LECTERN = null;
    public static Block AIR = null;
    protected Blocks() {}
}
