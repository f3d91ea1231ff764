// Stand-in for za.co.weldedor.nerolandcore.data.SavedDataCompat (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.data;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataCompat {
    public static <T extends SavedData> SavedDataType<T> type(Identifier id, Supplier<T> constructor, Codec<T> codec) { return null; }
    public static <T extends SavedData> void set(ServerLevel level, SavedDataType<T> type, T value) { }
    protected SavedDataCompat() {}
}
