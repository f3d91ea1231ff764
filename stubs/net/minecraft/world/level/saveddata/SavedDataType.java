// Stand-in for net.minecraft.world.level.saveddata.SavedDataType (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.saveddata;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

public final class SavedDataType <T extends SavedData> {
    public Identifier id() { return null; }
    public SavedDataType(Identifier id, Supplier<T> constructor, Codec<T> codec, DataFixTypes dataFixType) {}
    protected SavedDataType() {}
}
