// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (I): a plain replacement written from the mod's calls.
package net.minecraftforge.fml.loading;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static boolean production = false;
    public static Dist dist = null;
    protected FMLEnvironment() {}
}
