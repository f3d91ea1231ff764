// Stand-in for za.co.weldedor.nerolandcore.map.MapLayerProvider (P): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface MapLayerProvider {
    default String modId() { return null; }
    default List<MapLayerInfo> layers() { return null; }
    default void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink) { }
}
