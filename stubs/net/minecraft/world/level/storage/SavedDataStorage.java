// Stand-in for net.minecraft.world.level.storage.SavedDataStorage (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    public <T extends SavedData> T get(SavedDataType<T> type) { return null; }
    protected SavedDataStorage() {}
}
