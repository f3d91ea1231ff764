// Stand-in for net.minecraft.server.packs.resources.CloseableResourceManager (I): a plain replacement written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
}
