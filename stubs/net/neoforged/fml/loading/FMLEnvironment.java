// Stand-in for net.neoforged.fml.loading.FMLEnvironment (I): a plain replacement written from the mod's calls.
package net.neoforged.fml.loading;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static boolean isProduction() { return false; }
    public static Dist getDist() { return null; }
    protected FMLEnvironment() {}
}
