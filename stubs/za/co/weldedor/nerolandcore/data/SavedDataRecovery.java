// Stand-in for za.co.weldedor.nerolandcore.data.SavedDataRecovery: loads saved data without ever failing (an unreadable file is restored from its newest good backup) and keeps rotating backups.
package za.co.weldedor.nerolandcore.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedDataRecovery {
    private static final Logger LOGGER = LoggerFactory.getLogger("SavedDataRecovery");
    /** Backups kept per name: <data>/backups/<name>.1.dat (newest) to .<KEEP>.dat. */
    static final int KEEP = 5;

    protected SavedDataRecovery() {}

    /**
     * The level's value for the type, read from its file on first use. A file that exists but does not
     * decode is kept as .corrupt and replaced by the newest backup that decodes, else by fallback.
     */
    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type, Supplier<T> fallback, String name) {
        SavedDataStorage storage = level.getDataStorage();
        synchronized (storage) {
            T value = storage.get(type);
            if (value != null) return value;
            Path file = storage.file(type);
            if (Files.exists(file)) {
                try {
                    Files.copy(file, file.resolveSibling(file.getFileName() + ".corrupt"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    LOGGER.error("Could not keep a copy of unreadable {}: {}", file, e.toString());
                }
                value = restore(storage, type, name);
            }
            if (value == null) value = fallback.get();
            storage.set(type, value);
            return value;
        }
    }

    /** Encodes data now as backup 1 of name, shifting the older backups down and dropping the oldest. */
    public static <T extends SavedData> void backupNow(ServerLevel level, SavedDataType<T> type, T data, String name) {
        SavedDataStorage storage = level.getDataStorage();
        synchronized (storage) {
            try {
                Path fresh = backup(storage, type, name, 0);
                storage.write(type, data, fresh);
                Files.deleteIfExists(backup(storage, type, name, KEEP));
                for (int i = KEEP - 1; i >= 1; i--) {
                    Path older = backup(storage, type, name, i);
                    if (Files.exists(older)) Files.move(older, backup(storage, type, name, i + 1), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(fresh, backup(storage, type, name, 1), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LOGGER.error("Could not back up {}: {}", name, e.toString());
            }
        }
    }

    /** The newest backup that decodes, marked dirty so it replaces the bad file on the next save; null if none. */
    private static <T extends SavedData> T restore(SavedDataStorage storage, SavedDataType<T> type, String name) {
        for (int i = 1; i <= KEEP; i++) {
            Path backup = backup(storage, type, name, i);
            if (!Files.exists(backup)) continue;
            try {
                T value = storage.read(type, backup);
                LOGGER.warn("Restored {} from backup {}", storage.file(type), backup);
                value.setDirty();
                return value;
            } catch (IOException e) {
                LOGGER.error("Backup {} is unreadable too: {}", backup, e.toString());
            }
        }
        LOGGER.error("No readable backup of {}; starting it afresh", storage.file(type));
        return null;
    }

    private static Path backup(SavedDataStorage storage, SavedDataType<?> type, String name, int index) {
        return storage.file(type).resolveSibling("backups").resolve(name.replaceAll("[^a-z0-9_.-]", "_") + "." + index + ".dat");
    }
}
