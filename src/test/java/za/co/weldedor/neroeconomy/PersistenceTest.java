package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

/** The economy's saved file across stop and start, its health, and the data-subject export and erase. */
class PersistenceTest extends ServerTest {
    private Path data(String file) {
        return server.world().resolve("data").resolve(file);
    }

    private Path store() {
        return data("neroeconomy_economy.dat");
    }

    /** Stops the server, lets change alter the world folder, and starts a new server on it. */
    private void restartAfter(Change change) throws Exception {
        server.run("stop");
        change.apply();
        server = TestServer.start(dir);
    }

    private interface Change {
        void apply() throws Exception;
    }

    /** What the console lines print, all players' and the console's lines together, without the time left. */
    private String snapshot(String... lines) throws Exception {
        server.run(lines);
        return (server.text("Alice") + "\n" + server.text("Bob") + "\n" + server.text("console"))
            .replaceAll("\\d+h \\d+m left", "");
    }

    private Path exportFile(String player) {
        return server.world().resolve("neroeconomy-exports").resolve(server.host.player(player).getUUID() + ".json");
    }

    private String export(String player) throws Exception {
        server.run("/eco export " + player);
        return Files.readString(exportFile(player));
    }

    @Test
    void balancesHistoryOrdersAndSwitchesAreTheSameAfterStopAndStart() throws Exception {
        server = TestServer.start(dir).run("join Alice", "join Bob", "/eco admin give Alice 500",
            "as Alice /eco pay Bob 120", "as Bob /eco privacy logging true", "/eco admin sim step 2",
            "hold Alice minecraft:diamond 10", "as Alice /eco order sell 7 4", "/eco admin market close");
        String[] look = {"as Alice /eco balance", "as Bob /eco balance", "as Alice /eco history",
            "as Alice /eco order mine", "/eco admin health", "/eco admin sim", "/eco admin market close"};
        server.said("Alice");
        server.said("Bob");
        server.said("console");
        String before = snapshot(look);
        assertTrue(before.contains("Balance: 479 credits") && before.contains("1 selling")
            && before.contains("market is already closed"), before);
        server = server.restart().run("join Alice", "join Bob");
        assertEquals(before, snapshot(look));
        assertTrue(export("Bob").contains("\"transaction_logging_opt_out\": true"));
    }

    @Test
    void healthFreezesAMissingOrNewerStoreUntilAFreshStartIsAccepted() throws Exception {
        server = TestServer.start(dir).run("join Alice", "/eco admin give Alice 500");
        // The second start marks the world as having a store.
        server = server.restart();
        restartAfter(() -> Files.delete(store()));
        server.run("/eco admin health");
        assertEquals(List.of("Ledger: FROZEN", "Schema 0 (expected 1)", "No sections stored.",
            "Supply balances: passed", "Escrow balances: passed", "Exchange balances: passed",
            "To start fresh, run /eco admin health accept."), server.said("console").subList(0, 7));
        server.run("/eco admin health accept", "/eco admin health");
        assertEquals(List.of("Fresh start accepted; the economy is running again.", "Ledger: healthy"),
            server.said("console").subList(0, 2));
        // The fresh economy knows no one: Alice joins as a new account with the starting balance.
        server.run("join Alice", "as Alice /eco balance");
        assertEquals("Balance: 100 credits", server.said("Alice").getLast());

        // A store written by a newer schema is not loaded either, and is left on disk as it was.
        restartAfter(() -> {
            CompoundTag root = NbtIo.readCompressed(store());
            ((CompoundTag) root.get("data")).put("schema", new IntTag(2));
            NbtIo.writeCompressed(root, store());
        });
        server.run("/eco admin health");
        assertEquals("Ledger: FROZEN", server.said("console").get(0));
        byte[] newer = Files.readAllBytes(store());
        restartAfter(() -> {});
        assertArrayEquals(newer, Files.readAllBytes(store()));
    }

    @Test
    void exportWritesThePlayersDataAndIsPurgedAfterItsRetention() throws Exception {
        server = TestServer.start(dir).run("join Alice", "/eco admin give Alice 500");
        String json = export("Alice");
        assertTrue(json.contains("\"balance\": 600"), json);
        Path file = exportFile("Alice");
        // Kept for min(transactionRetentionDays, 7) days: purged at the next start once older.
        restartAfter(() -> Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(Duration.ofDays(6)))));
        assertTrue(Files.exists(file));
        restartAfter(() -> Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(Duration.ofDays(8)))));
        assertFalse(Files.exists(file));
    }

    @Test
    void eraseRemovesEveryRowOfThePlayerForGood() throws Exception {
        server = TestServer.start(dir).run("join Alice", "join Bob", "/eco admin give Alice 500",
            "as Alice /eco pay Bob 120", "gate open Alice neroeconomy:hook/fee_waiver");
        export("Alice");
        server.run("/eco erase Alice");
        assertEquals("Player data erased.", server.said("console").getLast());
        assertTrue(Files.notExists(exportFile("Alice")));
        server = server.restart().run("join Alice");
        String json = export("Alice");
        assertTrue(json.contains("\"balance\": 0") && json.contains("\"transactions\": []")
            && json.contains("\"perks\": {}"), json);
    }

    @Test
    void aDamagedStoreIsRecoveredFromItsNewestBackupOnTheNextStart() throws Exception {
        // An erasure takes a backup of the store. The marker is only written on the second start, so
        // this start reads the damaged store through its recovery (with the marker it would freeze).
        server = TestServer.start(dir).run("join Alice", "join Bob", "/eco admin give Alice 500", "/eco erase Bob");
        restartAfter(() -> Files.writeString(store(), "damaged"));
        server.run("join Alice", "as Alice /eco balance", "/eco admin health");
        assertEquals(List.of("Balance: 600 credits"), server.said("Alice"));
        assertEquals("Ledger: healthy", server.said("console").get(0));
        assertEquals("damaged", Files.readString(data("neroeconomy_economy.dat.corrupt")));
    }

    @Test
    void aStoreThatIsNotDirtyIsNotRewritten() throws Exception {
        server = TestServer.start(dir).run("join Alice", "save");
        FileTime old = FileTime.from(Instant.parse("2020-01-01T00:00:00Z"));
        Files.setLastModifiedTime(store(), old);
        server.run("as Alice /eco balance", "as Alice /eco history", "/eco admin health", "save");
        assertEquals(old, Files.getLastModifiedTime(store()));
        server.run("/eco admin give Alice 5", "save");
        assertTrue(Files.getLastModifiedTime(store()).compareTo(old) > 0);
    }

    @Test
    void aWorldWithOnlyOlderLedgerFilesIsUpgradedIntoTheStore() throws Exception {
        server = TestServer.start(dir).run("join Alice", "/eco admin give Alice 500");
        // Before the combined store, the ledger was a file of its own (same storage format, its own id).
        restartAfter(() -> {
            CompoundTag old = new CompoundTag();
            old.put("data", ((CompoundTag) NbtIo.readCompressed(store()).get("data")).get("ledger"));
            NbtIo.writeCompressed(old, data("neroeconomy_ledger.dat"));
            Files.delete(store());
        });
        server.run("join Alice", "as Alice /eco balance", "/eco admin health");
        assertEquals(List.of("Balance: 600 credits"), server.said("Alice"));
        assertEquals(List.of("Ledger: healthy", "Schema 1 (expected 1)", "Sections: ledger"),
            server.said("console").subList(0, 3));
        // The next starts read the upgraded store; the old file is emptied and not adopted twice.
        server = server.restart().restart().run("join Alice", "as Alice /eco balance");
        assertEquals(List.of("Balance: 600 credits"), server.said("Alice"));
    }
}
