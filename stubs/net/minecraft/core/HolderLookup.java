// Stand-in for net.minecraft.core.HolderLookup (R): a plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

public interface HolderLookup <T> {
    public interface Provider {
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return null; }
    }
}
