// Stand-in for net.minecraft.world.level.storage.SavedDataStorage: a level's saved data, read from <dataDir>/<namespace>_<path>.dat (gzip NBT) when first asked for and written through each type's codec when dirty.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("SavedDataStorage");

    private final Path dataDir;
    /** NBT ops with the level's registries, as the types' codecs expect. */
    private final DynamicOps<Tag> ops;
    /** Loaded or set values by type id, each with its type. */
    private final Map<Identifier, Entry<?>> cache = new LinkedHashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T value) {}

    public SavedDataStorage(Path dataDir, HolderLookup.Provider registries) {
        this.dataDir = dataDir;
        this.ops = registries.createSerializationContext(NbtOps.INSTANCE);
    }

    /** The loaded value, else the one read from its file; null if there is no file or it cannot be read. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        Entry<?> entry = cache.get(type.id());
        if (entry != null) return (T) entry.value();
        Path file = file(type);
        if (!Files.exists(file)) return null;
        try {
            T value = read(type, file);
            cache.put(type.id(), new Entry<>(type, value));
            return value;
        } catch (IOException e) {
            LOGGER.error("Could not read saved data {}: {}", file, e.toString());
            return null;
        }
    }

    /** The loaded or saved value, else a fresh one from the type's constructor (not dirty). */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T value = get(type);
        if (value == null) {
            value = type.constructor().get();
            set(type, value);
        }
        return value;
    }

    /** Puts or replaces the value for the type; it is written on save once dirty. */
    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T value) {
        cache.put(type.id(), new Entry<>(type, value));
    }

    /** Writes every dirty value to its file, then clears its dirty flag. */
    public synchronized void saveAll() {
        for (Entry<?> entry : cache.values()) save(entry);
    }

    private <T extends SavedData> void save(Entry<T> entry) {
        if (!entry.value().isDirty()) return;
        try {
            write(entry.type(), entry.value(), file(entry.type()));
            entry.value().setDirty(false);
        } catch (IOException e) {
            LOGGER.error("Could not save data {}: {}", entry.type().id(), e.toString());
        }
    }

    /** The type's file: namespace_path.dat in the data folder. */
    public Path file(SavedDataType<?> type) {
        Identifier id = type.id();
        return dataDir.resolve(id.getNamespace() + "_" + id.getPath().replace('/', '_') + ".dat");
    }

    /** Decodes a file written by write(); any failure is an IOException. */
    public <T extends SavedData> T read(SavedDataType<T> type, Path file) throws IOException {
        try {
            Tag data = NbtIo.readCompressed(file).get("data");
            if (data == null) throw new IOException("no data");
            DataResult<T> result = type.codec().parse(ops, data);
            if (!result.isSuccess()) throw new IOException(result.error().get().message());
            return result.getOrThrow();
        } catch (RuntimeException e) {
            throw new IOException(e.toString(), e);
        }
    }

    /** Encodes the value through the type's codec and writes it to the file (through a temporary file, so a failure leaves the old one). */
    public <T extends SavedData> void write(SavedDataType<T> type, T value, Path file) throws IOException {
        DataResult<Tag> result;
        try {
            result = type.codec().encodeStart(ops, value);
        } catch (RuntimeException e) {
            throw new IOException(e.toString(), e);
        }
        if (!result.isSuccess()) throw new IOException(result.error().get().message());
        CompoundTag root = new CompoundTag();
        root.put("data", result.getOrThrow());
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        NbtIo.writeCompressed(root, temp);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
