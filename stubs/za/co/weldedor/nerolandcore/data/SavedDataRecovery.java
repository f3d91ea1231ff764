// Stand-in for za.co.weldedor.nerolandcore.data.SavedDataRecovery (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.data;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataRecovery {
    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type, Supplier<T> fallback, String name) { return null; }
    public static <T extends SavedData> void backupNow(ServerLevel level, SavedDataType<T> type, T data, String name) { }
    protected SavedDataRecovery() {}
}
