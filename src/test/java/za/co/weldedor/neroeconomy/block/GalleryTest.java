/*
 * An operator joining at level 4 builds and clears the showcase gallery, and the test reads the
 * overworld's blocks, entities and block entities directly so the clear message's counts can be
 * checked exactly.
 */
package za.co.weldedor.neroeconomy.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The showcase gallery, built and cleared by a creative operator. */
class GalleryTest extends ServerTest {
    @Test
    void aCreativeOperatorBuildsAndClearsTheGallery() throws Exception {
        server = TestServer.start(dir).join("Op 4");
        ServerLevel level = server.host.server.overworld();
        // The first call fails in survival, the second builds after the game mode change, and the
        // third finds a gallery already there.
        server.run("as Op /eco gallery", "as Op /gamemode creative", "as Op /eco gallery", "as Op /eco gallery");
        assertEquals(List.of("Only creative-mode players can do this.", "Set own game mode to Creative Mode", "Gallery built.",
                "A gallery is already standing here."), server.said("Op"));
        int blocks = level.blocks().size();
        int labels = level.getAllEntities().size();
        // The bounds are loose, only proving a sizeable build with labels and block entities.
        assertTrue(blocks > 100 && labels > 10 && !level.blockEntities().isEmpty(), blocks + " " + labels);
        server.run("tick 40", "as Op /eco gallery clear");
        // The clear reports exactly the counted blocks and entities, plus 4 market rows.
        assertEquals(List.of("Gallery cleared: " + blocks + " blocks, " + labels + " entities, 4 market rows."), server.said("Op"));
        assertTrue(level.blocks().isEmpty() && level.getAllEntities().isEmpty() && level.blockEntities().isEmpty());
        // With no gallery recorded, clearing again leaves a player's own terminal standing.
        server.run("hold Op neroeconomy:bank_terminal", "place Op 3 64 3", "as Op /eco gallery clear");
        server.said("console");
        assertEquals(List.of("Gallery cleared: 0 blocks, 0 entities, 0 market rows."), server.said("Op"));
        // Only Alice's... only the Op's own terminal remains, as the single block left.
        assertEquals(1, level.blocks().size());
    }
}
