// Stand-in for za.co.weldedor.nerolandcore.map.MapViewer (P): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

public class MapViewer {
    public MinecraftServer server() { return null; }
    public UUID id() { return null; }
    public Optional<BlockPos> position() { return null; }
    protected MapViewer() {}
}
