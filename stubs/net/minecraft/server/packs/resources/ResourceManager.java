// Stand-in for net.minecraft.server.packs.resources.ResourceManager (R): a plain replacement written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    default Map<Identifier,Resource> listResources(String path, Predicate<Identifier> filter) { return null; }
}
