/*
 * Checks the threshold channel on a running server: "threshold watch" records each crossing as a
 * line for the "threshold" name, and text("threshold") collects and clears those lines. Before
 * each test two mod descriptors are written into the mods folder, and the config starts the
 * reserve exactly on its low alert line with starting balances spendable at once. The first test
 * pushes the reserve below that line with a trade. The second sends shock requests under both mod
 * ids, and only the neroevents ones make the economy publish its own market_shock line.
 */
package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Threshold channels through the core: crossings the economy publishes, and shock requests from other mods. */
class ThresholdTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/neroevents.json"), "{\"id\":\"neroevents\",\"version\":\"1.0\"}");
        Files.writeString(dir.resolve("mods/otherevents.json"), "{\"id\":\"otherevents\",\"version\":\"1.0\"}");
        // Equal reserveInitial and reserveAlertLow leave the reserve sitting on the line, so any
        // net outflow is reported as a falling crossing.
        server = TestServer.withConfig(dir, "startingBalanceVestMinutes = 0", "reserveInitial = 25100", "reserveAlertLow = 25100")
                .run("threshold watch", "join Alice");
    }

    @Test
    void theReserveCrossingItsAlertLineIsPublished() throws Exception {
        // Ticking with no trades moves no credits, so nothing crosses and the channel stays empty.
        server.run("tick 600");
        assertEquals("", server.text("threshold"));
        // Alice's starting balance (100) leaves the reserve on her first trade; the listing fee (1) comes back.
        server.run("give Alice diamond 2", "hold Alice diamond 2", "as Alice /eco order sell 10 2", "tick 600");
        // Worked value: 25100 minus Alice's 100 gives 25000, plus the 1 credit fee coming back
        // gives 25001, which is below 25100 and so falling.
        assertEquals("neroeconomy:reserve world value=25001 threshold=25100 falling", server.text("threshold"));
    }

    @Test
    void aListedModsShockRequestIsAppliedWithinItsBounds() throws Exception {
        // The arguments are item, value 1500, threshold 30 and rising true; the economy answers
        // with its own shock line at threshold 1000 before echoing the request.
        server.run("threshold neroevents:market_shock_request minecraft:diamond 1500 30 true");
        assertEquals("neroeconomy:market_shock minecraft:diamond value=1500 threshold=1000 rising\n"
                + "neroevents:market_shock_request minecraft:diamond value=1500 threshold=30 rising", server.text("threshold"));
        // A value of 99000 is applied as 4000, so the economy bounds the shock; only its first
        // line is checked.
        server.run("threshold neroevents:market_shock_request minecraft:emerald 99000 30 true");
        assertEquals("neroeconomy:market_shock minecraft:emerald value=4000 threshold=1000 rising",
                server.said("threshold").get(0));
        // The otherevents request is echoed but makes no economy shock, while the neroevents
        // request with value 1000, threshold 0 and false ends the diamond shock as a falling line.
        server.run("threshold otherevents:market_shock_request minecraft:gold_ingot 1500 30 true",
                "threshold neroevents:market_shock_request minecraft:diamond 1000 0 false");
        assertEquals("otherevents:market_shock_request minecraft:gold_ingot value=1500 threshold=30 rising\n"
                + "neroeconomy:market_shock minecraft:diamond value=1000 threshold=1000 falling\n"
                + "neroevents:market_shock_request minecraft:diamond value=1000 threshold=0 falling", server.text("threshold"));
    }
}
