// Stand-in for net.fabricmc.loader.api.ModContainer (I): a plain replacement written from the mod's calls.
package net.fabricmc.loader.api;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    default ModMetadata getMetadata() { return null; }
}
