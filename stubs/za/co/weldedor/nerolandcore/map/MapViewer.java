// Stand-in for za.co.weldedor.nerolandcore.map.MapViewer: who is looking at the map (server, player id, position if known).
package za.co.weldedor.nerolandcore.map;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

public record MapViewer(MinecraftServer server, UUID id, Optional<BlockPos> position) {
}
