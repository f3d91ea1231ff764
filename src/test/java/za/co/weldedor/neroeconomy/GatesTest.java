/*
 * Tests progression gates on a server started with startingBalanceVestMinutes = 0, with Alice and
 * Bob joined. The gate helper reads the console before running gate check, so it returns only that
 * command's output. One test follows quest hooks, a milestone earned from a filled order, the
 * orbit gate and saving across a restart. The other deletes the economy store so the next start is
 * frozen, and shows a hook opened then waiting until the player joins after the health is
 * accepted.
 */
package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Progression gates: quest hooks in, milestones out, the orbit gate, saved with the world. */
class GatesTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.withConfig(dir, "startingBalanceVestMinutes = 0").join("Alice 4", "Bob");
        // Reading the client output here keeps the join messages out of the later screen checks.
        server.said("client");
    }

    private String gate(String player, String gate) throws Exception {
        server.said("console");
        return server.run("gate check " + player + " " + gate).text("console");
    }

    @Test
    void hooksRewardMilestonesOpenGatesAndOrbitUnlocksAuctions() throws Exception {
        server.run("client Alice", "hold Alice neroeconomy:traders_handbook", "useitem Alice", "press Market");
        // This count is the baseline taken before any hook has opened a gated note.
        assertTrue(server.run("screen").text("client").contains("\"1 / 3\""));
        server.run("gate open Alice neroeconomy:hook/fee_waiver", "gate open Alice neroeconomy:hook/handbook_page");
        // The handbook_page reward opens the first gated note, which joins the Market chapter.
        assertTrue(server.run("close", "useitem Alice", "screen").text("client").contains("\"1 / 4\""));
        // fee_waiver does not stay open. Once delivered, the hook closes and leaves a pending
        // waiver in the player's export.
        assertTrue(server.run("export Alice").text("console").contains("\"fee_waiver_pending\":true"));
        assertEquals("gate neroeconomy:hook/fee_waiver for Alice: closed", gate("Alice", "neroeconomy:hook/fee_waiver"));
        assertEquals("gate neroeconomy:handbook/reading_the_book for Alice: open",
                gate("Alice", "neroeconomy:handbook/reading_the_book"));

        // Alice's sell order and Bob's buy order get 40 ticks to match, and that fill is what
        // opens Bob's first_purchase milestone.
        server.run("give Alice diamond 4", "hold Alice diamond 4", "as Alice /eco order sell 10 2",
                "as Bob /eco order buy minecraft:diamond 2 10", "tick 40");
        assertEquals("gate neroeconomy:first_purchase for Bob: open", gate("Bob", "neroeconomy:first_purchase"));

        server.said("Alice");
        // The same auction command reports interplanetary false before the orbit gate opens and
        // true after it.
        server.run("as Alice /eco auction create 1 10 60 true");
        assertTrue(server.text("Alice").contains("interplanetary: false"));
        server.run("gate open Alice nerolandcore:reached_orbit", "as Alice /eco auction create 1 10 60 true");
        assertTrue(server.text("Alice").contains("interplanetary: true"));

        // Restarting checks that the opened orbit gate is saved with the world.
        server = server.restart();
        assertEquals("gate nerolandcore:reached_orbit for Alice: open", gate("Alice", "nerolandcore:reached_orbit"));
    }

    @Test
    void aHookOpenedWhileFrozenIsDeliveredAtTheNextJoin() throws Exception {
        // Bob is offline from here on, so the hook opened later cannot be delivered at once.
        server.run("leave Bob");
        // The second start finds the store on disk and marks the world as having one.
        server = server.restart();
        server.run("stop");
        // Without this file, the next start comes up frozen.
        Files.delete(server.world().resolve("data/neroeconomy_economy.dat"));
        server = TestServer.start(dir).run("gate open Bob neroeconomy:hook/fee_waiver");
        // While the economy is frozen and Bob is away, the hook stays open and undelivered.
        assertEquals("gate neroeconomy:hook/fee_waiver for Bob: open", gate("Bob", "neroeconomy:hook/fee_waiver"));
        server.run("/eco admin health accept", "join Bob");
        // After the health is accepted and Bob joins, the hook is delivered: the gate closes and
        // the waiver becomes pending.
        assertEquals("gate neroeconomy:hook/fee_waiver for Bob: closed", gate("Bob", "neroeconomy:hook/fee_waiver"));
        assertTrue(server.run("export Bob").text("console").contains("\"fee_waiver_pending\":true"));
    }
}
