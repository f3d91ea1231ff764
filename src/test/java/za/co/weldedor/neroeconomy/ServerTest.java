package za.co.weldedor.neroeconomy;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** A test of the server on a fresh folder; the server the test started is stopped after it. */
public abstract class ServerTest {
    @TempDir
    protected Path dir;
    protected TestServer server;

    @AfterEach
    void stop() throws Exception {
        server.run("stop");
    }
}
