/*
 * Places per-player JSON export files in a fixed subdirectory of the world save, writes them with
 * owner-only POSIX permissions where the filesystem supports them, and removes them either on
 * request or once they pass the retention window. The public write and delete methods build their
 * paths through directory and file, so their files stay inside that subdirectory. Failures in
 * delete and purgeExpired are caught and sent to telemetry as an IOException that carries only the
 * exception class name.
 */
package za.co.weldedor.neroeconomy.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.telemetry.NeroEconomyTelemetry;

/** Owner-only filesystem operations for generated data-subject exports. */
public final class LedgerExportFiles {
    private static final String DIRECTORY = "neroeconomy-exports";
    private static final long MILLIS_PER_DAY = 86_400_000L;
    private static final int MAX_RETENTION_DAYS = 7;
    private static final Set<PosixFilePermission> OWNER_FILE = PosixFilePermissions.fromString("rw-------");
    private static final Set<PosixFilePermission> OWNER_DIRECTORY = PosixFilePermissions.fromString("rwx------");

    private LedgerExportFiles() {}

    /** Returns the directory that contains export files for one world. */
    public static Path directory(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(DIRECTORY).normalize();
    }

    /** Returns the canonical file for one account export. */
    public static Path file(MinecraftServer server, UUID player) {
        Path root = directory(server);
        // The UUID text plus .json is normalized and must stay under root. A path escaping it
        // throws IllegalStateException instead of being written.
        Path output = root.resolve(player + ".json").normalize();
        if (!output.startsWith(root)) {
            throw new IllegalStateException("Unsafe export path");
        }
        return output;
    }

    /** Writes UTF-8 JSON inside the world directory with owner-only permissions. */
    public static Path write(MinecraftServer server, UUID player, String json) throws IOException {
        return writeRestricted(directory(server), file(server, player), json);
    }

    static Path writeRestricted(Path root, Path output, String json) throws IOException {
        Files.createDirectories(root);
        // Directory permissions are best effort, and both an unsupported and a failing chmod are
        // ignored.
        try {
            Files.setPosixFilePermissions(root, OWNER_DIRECTORY);
        } catch (UnsupportedOperationException | IOException ignored) {
            // Non-POSIX filesystems do not support owner mode bits.
        }
        // Only UnsupportedOperationException is swallowed here, so an IOException from chmod or
        // createFile reaches the caller. On a non-POSIX filesystem the file is not created at this
        // point, and writeString creates it below.
        try {
            if (Files.exists(output)) {
                Files.setPosixFilePermissions(output, OWNER_FILE);
            } else {
                Files.createFile(output, PosixFilePermissions.asFileAttribute(OWNER_FILE));
            }
        } catch (UnsupportedOperationException ignored) {
            // The write still succeeds; POSIX mode is a defense-in-depth layer.
        }
        // With its default options, writeString creates the file or truncates it, so an older
        // export for the same player is replaced.
        Files.writeString(output, json, StandardCharsets.UTF_8);
        return output;
    }

    /** Best-effort deletion of one account's export file. */
    public static void delete(MinecraftServer server, UUID player) {
        if (server == null || player == null) {
            return;
        }
        try {
            Files.deleteIfExists(file(server, player));
        } catch (IOException | RuntimeException failure) {
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] A data-subject export file could not be deleted.");
            NeroEconomyTelemetry.captureHandledException(reportable(failure), "export_erasure");
        }
    }

    /** Converts an arbitrary filesystem failure to a bounded IOException safe for telemetry. */
    public static IOException reportable(Throwable failure) {
        // Only the class name is kept, not the message, so file paths in filesystem exception
        // messages do not reach telemetry.
        return new IOException("Export file operation failed: "
                + (failure == null ? "unknown" : failure.getClass().getName()));
    }

    /**
     * Deletes generated export files older than the transaction retention period,
     * capped at {@value #MAX_RETENTION_DAYS} days.
     */
    public static void purgeExpired(MinecraftServer server, long now) {
        if (server == null) return;
        int days = EconomyConfig.TRANSACTION_RETENTION_DAYS.get();
        // Retention is capped at MAX_RETENTION_DAYS. Zero or negative days puts the cutoff at now,
        // which removes every export not modified after now. Example: 30 days gives min(30, 7) =
        // 7, so cutoff = now - 604,800,000 ms.
        long cutoff = now - (days <= 0 ? 0L : Math.min(days, MAX_RETENTION_DAYS) * MILLIS_PER_DAY);
        Path root = directory(server);
        if (!Files.isDirectory(root)) return;
        // The listing is collected in full before anything is deleted. A failure on any file ends
        // the loop, and the remaining files wait for the next call.
        try (Stream<Path> listing = Files.list(root)) {
            for (Path file : listing.toList()) {
                if (Files.isRegularFile(file) && file.getFileName().toString().endsWith(".json")
                        && Files.getLastModifiedTime(file).toMillis() <= cutoff) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException | RuntimeException failure) {
            NeroEconomyTelemetry.captureHandledException(reportable(failure), "export_retention");
        }
    }
}
