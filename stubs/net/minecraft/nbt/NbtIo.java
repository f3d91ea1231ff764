// Stand-in for net.minecraft.nbt.NbtIo (R): a plain replacement written from the mod's calls.
package net.minecraft.nbt;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class NbtIo {
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException { }
    protected NbtIo() {}
}
