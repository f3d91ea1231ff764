// Stand-in for za.co.weldedor.nerolandcore.map.MapLayerSink (P): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public interface MapLayerSink {
    default boolean isFull(Identifier layer) { return false; }
    default void marker(MapMarker marker) { }
}
