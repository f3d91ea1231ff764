// Stand-in for net.minecraft.world.level.storage.ValueInput (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface ValueInput {
    default String getStringOr(String key, String defaultValue) { return null; }
    default long getLongOr(String key, long defaultValue) { return 0; }
    default boolean getBooleanOr(String key, boolean defaultValue) { return false; }
}
