// Stand-in for za.co.weldedor.nerolandcore.map.MapLayerRegistry (P): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class MapLayerRegistry {
    public static void register(MapLayerProvider provider) { }
    protected MapLayerRegistry() {}
}
