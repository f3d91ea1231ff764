// Stand-in for net.minecraft.tags.TagKey (R): a plain replacement written from the mod's calls.
package net.minecraft.tags;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class TagKey <T> {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) { return null; }
    public Identifier location() { return null; }
    protected TagKey() {}
}
