/*
 * Drives a TestServer through text commands and checks what the console, players and client print.
 * The setup joins Alice and Bob, then reads the console once so each test sees only its own
 * output. One test parses the export JSON and the creative tab line. The other places a shop and
 * follows it on the map layers as it is listed and hidden from the hub.
 */
package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the core gathers from the mod: the player-data export, the map layers and the creative tab. */
class CoreExportTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(dir).run("join Alice 4", "join Bob");
        // Reading the console here clears what the joins printed.
        server.said("console");
    }

    @Test
    void theCoreExportHoldsTheModsPartAndTheTabListsItsItems() throws Exception {
        server.run("/eco admin give Alice 50", "export Alice");
        // The export is the second console line; its JSON starts at the first brace, and the mod's
        // part is under the neroeconomy key.
        String line = server.said("console").get(1);
        JsonObject part = JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject().getAsJsonObject("neroeconomy");
        assertEquals(server.host.player("Alice").getUUID().toString(), part.get("player_uuid").getAsString());
        // 150 is the 50 given on top of a starting balance of 100, the same start that leaves Bob
        // at 125 after receiving 25 elsewhere.
        assertEquals(150, part.get("balance").getAsLong());

        String tab = server.run("tab").text("console");
        assertTrue(tab.startsWith("tab neroeconomy:neroeconomy \"Nero Economy\": neroeconomy:bank_terminal"), tab);
        assertTrue(tab.contains("neroeconomy:credit_chip (Credit Chip) neroeconomy:traders_handbook (Trader's Handbook)"), tab);
    }

    @Test
    void shopsShowOnTheOwnersMapAndOnEveryMapOnceListedFromTheHub() throws Exception {
        server.run("client Alice", "tp Alice 10 64 8", "hold Alice neroeconomy:player_shop", "place Alice 10 64 10",
                "hold Alice neroeconomy:bank_terminal", "place Alice 12 64 10");
        server.said("console");
        String mine = "  neroeconomy:my_shops shop/10_64_10 minecraft:overworld (10, 64, 10) label=map.neroeconomy.my_shop";
        String listed = "  neroeconomy:listed_shops listed_shop/10_64_10 minecraft:overworld (10, 64, 10) label=map.neroeconomy.listed_shop";
        assertTrue(server.run("map Alice neroeconomy:my_shops").said("console").contains(mine));
        // Only one line comes back, while a listed shop shows as a second line, so before listing
        // the shop is on its owner's layer alone.
        assertEquals(1, server.run("map Bob all").said("console").size());

        // Two ticks let the hub page reach the client before the shop at 10 64 10 is picked and
        // listed.
        server.run("as Alice /eco hub shop", "tick 2", "press 10 64 10 in minecraft:overworld, ...", "press Show on Maps");
        assertEquals("The shop is now shown on maps.", server.said("Alice").getLast());
        assertEquals(listed, server.run("map Bob all").said("console").get(1));
        // With the extra arguments 0 0 5 5, the listed shop at x 10, z 10 no longer appears.
        assertEquals(1, server.run("map Bob all 0 0 5 5").said("console").size());

        server.run("press Hide from Maps");
        // Hiding the shop takes it off Bob's maps again.
        assertEquals(1, server.run("map Bob all").said("console").size());
    }
}
