// Stand-in for net.minecraft.world.level.storage.ValueOutput (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface ValueOutput {
    default void putString(String key, String value) { }
    default void putLong(String key, long value) { }
    default void putBoolean(String key, boolean value) { }
}
