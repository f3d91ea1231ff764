// Stand-in for net.minecraft.nbt.CompoundTag (I): a plain replacement written from the mod's calls.
package net.minecraft.nbt;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class CompoundTag implements Tag {
    public CompoundTag() {}
    public void putBoolean(String key, boolean value) { }
}
