// Stand-in for net.minecraft.nbt.NbtOps (R): a plain replacement written from the mod's calls.
package net.minecraft.nbt;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static NbtOps INSTANCE = null;
    protected NbtOps() {}
}
