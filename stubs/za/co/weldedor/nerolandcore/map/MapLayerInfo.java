// Stand-in for za.co.weldedor.nerolandcore.map.MapLayerInfo (P): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public record MapLayerInfo (Identifier id, String nameKey, Identifier icon, MapScope scope) {
    public static MapLayerInfo of(Identifier id, String nameKey, Identifier icon, MapScope scope) { return null; }
}
