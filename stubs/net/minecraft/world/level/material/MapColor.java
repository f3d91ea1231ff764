// Stand-in for net.minecraft.world.level.material.MapColor (I): a plain replacement written from the mod's calls.
package net.minecraft.world.level.material;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class MapColor {
    public static MapColor METAL = null;
    protected MapColor() {}
}
