// Stand-in for za.co.weldedor.nerolandcore.data.PlayerDataErasure: registry of per-player erasers run on "forget player".
package za.co.weldedor.nerolandcore.data;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public class PlayerDataErasure {
    private static final List<Eraser> ERASERS = new CopyOnWriteArrayList<>();

    protected PlayerDataErasure() {}

    public static void register(PlayerDataErasure.Eraser eraser) {
        ERASERS.add(eraser);
    }

    /** Runs every registered eraser in registration order; an eraser's exception reaches the caller. */
    public static void erase(MinecraftServer server, UUID player) {
        for (Eraser eraser : ERASERS) {
            eraser.erase(server, player);
        }
    }

    public interface Eraser {
        void erase(MinecraftServer server, UUID player);
    }
}
