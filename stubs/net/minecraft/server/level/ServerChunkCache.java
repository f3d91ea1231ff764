// Stand-in for net.minecraft.server.level.ServerChunkCache (R): a plain replacement written from the mod's calls.
package net.minecraft.server.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return null; }
    protected ServerChunkCache() {}
}
