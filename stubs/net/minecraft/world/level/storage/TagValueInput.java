// Stand-in for net.minecraft.world.level.storage.TagValueInput (I): a plain replacement written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) { return null; }
    protected TagValueInput() {}
}
