// Stand-in for net.minecraft.resources.ResourceKey (R): a plain replacement written from the mod's calls.
package net.minecraft.resources;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Registry;

public class ResourceKey <T> {
    public Identifier identifier() { return null; }
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) { return null; }
    protected ResourceKey() {}
}
