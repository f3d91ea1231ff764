// Stand-in for net.fabricmc.loader.api.FabricLoader (I): a plain replacement written from the mod's calls.
package net.fabricmc.loader.api;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface FabricLoader {
    default boolean isDevelopmentEnvironment() { return false; }
    static FabricLoader getInstance() { return null; }
    default Optional<ModContainer> getModContainer(String id) { return null; }
    default Collection<ModContainer> getAllMods() { return null; }
}
