// Stand-in for net.minecraft.world.item.Items (R): a plain replacement written from the mod's calls.
package net.minecraft.world.item;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class Items {
    public static Item AIR = null;
    public static Item DIAMOND = null;
    public static Item GOLD_INGOT = null;
    public static Item IRON_INGOT = null;
    protected Items() {}
}
