package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A player's inventory is kept in the world's player data: saved when the player leaves or the server stops, read on join. */
class PlayerDataTest extends ServerTest {
    @Test
    void theHandbookIsStillHeldAfterARestart() throws Exception {
        server = TestServer.start(dir).join("Alice").restart().run("join Alice", "inv Alice");
        assertEquals(List.of(), server.said("Alice"));
        assertEquals(List.of("Alice's inventory: [hand 0: 1 neroeconomy:traders_handbook]"), server.said("console"));
    }
}
