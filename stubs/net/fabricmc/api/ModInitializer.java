// Stand-in for net.fabricmc.api.ModInitializer (I): a plain replacement written from the mod's calls.
package net.fabricmc.api;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface ModInitializer {
    default void onInitialize() { }
}
