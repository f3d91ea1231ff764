// Stand-in for za.co.weldedor.nerolandcore.map.MapMarker (P): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapMarker {
    public static MapMarker.Builder builder(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos) { return null; }
    protected MapMarker() {}
    public static class Builder {
        public MapMarker build() { return null; }
        public MapMarker.Builder card(MapCard card) { return this; }
        public MapMarker.Builder label(MapLabel label) { return this; }
        protected Builder() {}
    }
}
