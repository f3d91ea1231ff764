package za.co.weldedor.neroeconomy.shop;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import za.co.weldedor.neroeconomy.block.PlayerShopBlock;
import za.co.weldedor.neroeconomy.market.MarketSavedData;

/**
 * Removes shop ownership and market records for shop positions whose block is gone,
 * checking only chunks that are already loaded.
 */
public final class ShopSweep {
    private ShopSweep() {
    }

    /** The two parts of a shop's location key: dimension and packed position. */
    public record Location(String dimension, long packedPosition) {
    }

    /** Parses a shop-location key; malformed or missing keys give null. */
    public static Location parse(String key) {
        if (key == null) return null;
        int separator = key.lastIndexOf('|');
        // A bar at the very start or end leaves an empty dimension or position, so the key is
        // rejected.
        if (separator <= 0 || separator == key.length() - 1) return null;
        try {
            return new Location(key.substring(0, separator),
                    Long.parseLong(key.substring(separator + 1)));
        } catch (NumberFormatException malformed) {
            return null;
        }
    }

    /** Clears records at loaded positions that no longer hold a shop block; returns how many were cleared. */
    public static int run(MinecraftServer server) {
        if (server == null) return 0;
        ShopOwnershipState owners = ShopOwnershipState.get(server);
        MarketSavedData market = MarketSavedData.get(server);
        // Check locations known to either store.
        Set<String> tracked = new LinkedHashSet<>(owners.locations());
        tracked.addAll(market.shopLocations());
        int cleared = 0;
        for (String key : tracked) {
            Location location = parse(key);
            // Malformed keys, unknown dimensions and missing levels are skipped and left in place,
            // never cleared.
            if (location == null) continue;
            Identifier dimension = Identifier.tryParse(location.dimension());
            if (dimension == null) continue;
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
            if (level == null) continue;
            BlockPos pos = BlockPos.of(location.packedPosition());
            // Never load a chunk just to read a block; unloaded positions are skipped.
            LevelChunk chunk = level.getChunkSource()
                    .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            // Shifting by 4 gives chunk coordinates, e.g. x 37 is chunk 2; a loaded chunk still
            // holding a shop block keeps its records.
            if (chunk == null || chunk.getBlockState(pos).getBlock() instanceof PlayerShopBlock) continue;
            // Both stores are cleared; no short-circuit.
            boolean leftover = owners.removeKey(key);
            leftover |= market.releaseShopsAt(key) > 0;
            // Each location counts once, whichever store held it.
            if (leftover) cleared++;
        }
        return cleared;
    }
}
