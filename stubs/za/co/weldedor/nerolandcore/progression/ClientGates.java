// Stand-in for za.co.weldedor.nerolandcore.progression.ClientGates: the client player's view of their progression gates.
package za.co.weldedor.nerolandcore.progression;

import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** In-process client: reads the bound player's gates straight from the server instead of a sync packet. */
public class ClientGates {
    private static volatile MinecraftServer server;
    private static volatile UUID player;

    protected ClientGates() {}

    /** Host: binds the client to its player (null server or player unbinds; every gate reads closed). */
    public static void bind(MinecraftServer boundServer, UUID boundPlayer) {
        server = boundServer;
        player = boundPlayer;
    }

    public static boolean isOpen(Identifier gate) {
        return ProgressionGates.isOpen(server, player, gate);
    }
}
