// Stand-in for net.fabricmc.loader.api.metadata.ModMetadata (I): a plain replacement written from the mod's calls.
package net.fabricmc.loader.api.metadata;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    default Version getVersion() { return null; }
    default String getId() { return null; }
}
