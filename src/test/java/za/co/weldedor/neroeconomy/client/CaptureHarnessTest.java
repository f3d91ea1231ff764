package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.gallery.GalleryLayout;

/** In a development environment the capture harness's client command walks the gallery's poses, one shot a tick. */
class CaptureHarnessTest extends ServerTest {
    @BeforeAll
    static void development() {
        // As Fabric's development launch sets it, before the mod starts.
        System.setProperty("fabric.development", "true");
    }

    @Test
    void theClientCommandTakesAScreenshotOfEachPose() throws Exception {
        server = TestServer.start(dir).run("join Alice", "chat /gallery_capture", "tick 40");
        int poses = GalleryLayout.shots(0, 64, 0).size();
        List<String> shots;
        try (Stream<Path> files = Files.list(dir.resolve("screenshots"))) {
            shots = files.map(file -> file.getFileName().toString()).sorted().toList();
        }
        assertEquals(poses, shots.size());
        assertTrue(shots.contains("gallery_bank_terminal.png") && shots.stream().allMatch(name -> name.startsWith("gallery_")), shots.toString());
        // The command is the client's own: the server never saw it.
        assertEquals(List.of("You received a Trader's Handbook."), server.said("Alice"));
    }
}
