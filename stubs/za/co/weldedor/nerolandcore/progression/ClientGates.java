// Stand-in for za.co.weldedor.nerolandcore.progression.ClientGates: the client player's view of their progression gates.
package za.co.weldedor.nerolandcore.progression;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

/** In-process client: reads its player's gates through its connection instead of a sync packet. */
public class ClientGates {
    protected ClientGates() {}

    public static boolean isOpen(Identifier gate) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && ProgressionGates.isOpen(connection.serverPlayer(), gate);
    }
}
