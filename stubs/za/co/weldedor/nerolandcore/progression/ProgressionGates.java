// Stand-in for za.co.weldedor.nerolandcore.progression.ProgressionGates: per-player progression gates, saved with the world.
package za.co.weldedor.nerolandcore.progression;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import za.co.weldedor.nerolandcore.event.CoreEvents;

/**
 * Gates live in a SavedData of the overworld's data storage (id nerolandcore:progression_gates, file nerolandcore_progression_gates.dat),
 * so they are written when the host saves the world. open/close fire a GateChange through
 * CoreEvents only when the state actually changes.
 */
public class ProgressionGates {
    private static final SavedDataType<Gates> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("nerolandcore", "progression_gates"), Gates::new, Gates.CODEC, null);

    protected ProgressionGates() {}

    public static boolean isOpen(ServerPlayer player, Identifier gate) {
        return player != null && isOpen(player.level().getServer(), player.getUUID(), gate);
    }

    public static boolean isOpen(MinecraftServer server, UUID player, Identifier gate) {
        return server != null && player != null && gate != null && gates(server).isOpen(player, gate);
    }

    public static void open(MinecraftServer server, UUID player, Identifier gate) {
        set(server, player, gate, true);
    }

    public static void close(MinecraftServer server, UUID player, Identifier gate) {
        set(server, player, gate, false);
    }

    private static void set(MinecraftServer server, UUID player, Identifier gate, boolean open) {
        if (server == null || player == null || gate == null) {
            return;
        }
        if (gates(server).set(player, gate, open)) {
            CoreEvents.fireProgression(new GateEvents.GateChange(gate, GateScope.PLAYER, player.toString(), open));
        }
    }

    private static Gates gates(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Open gates per player; saved as a list of "uuid gate" rows. */
    private static final class Gates extends SavedData {
        static final Codec<Gates> CODEC = Codec.STRING.listOf().xmap(Gates::fromRows, Gates::rows);

        private final Map<UUID, Set<Identifier>> open = new HashMap<>();

        synchronized boolean isOpen(UUID player, Identifier gate) {
            Set<Identifier> gates = open.get(player);
            return gates != null && gates.contains(gate);
        }

        /** Returns true when the state changed. */
        synchronized boolean set(UUID player, Identifier gate, boolean isOpen) {
            boolean changed;
            if (isOpen) {
                changed = open.computeIfAbsent(player, id -> new TreeSet<>()).add(gate);
            } else {
                Set<Identifier> gates = open.get(player);
                changed = gates != null && gates.remove(gate);
                if (gates != null && gates.isEmpty()) {
                    open.remove(player);
                }
            }
            if (changed) {
                setDirty();
            }
            return changed;
        }

        private static Gates fromRows(List<String> rows) {
            Gates gates = new Gates();
            for (String row : rows) {
                String[] parts = row.split(" ", 2);
                Identifier gate = parts.length == 2 ? Identifier.tryParse(parts[1]) : null;
                try {
                    if (gate != null) {
                        gates.open.computeIfAbsent(UUID.fromString(parts[0]), id -> new TreeSet<>()).add(gate);
                    }
                } catch (IllegalArgumentException malformed) {
                    // A row with a malformed player id is dropped.
                }
            }
            return gates;
        }

        private synchronized List<String> rows() {
            List<String> rows = new ArrayList<>();
            open.forEach((player, gates) -> gates.forEach(gate -> rows.add(player + " " + gate)));
            rows.sort(null);
            return rows;
        }
    }
}
