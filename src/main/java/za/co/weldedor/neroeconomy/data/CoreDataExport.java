/*
 * Hooks this module's player export into the core registry, answering each request with
 * PlayerDataExport.build.
 */
package za.co.weldedor.neroeconomy.data;

import com.google.gson.JsonElement;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class CoreDataExport {
    private CoreDataExport() {
    }

    public static void register() {
        // Named in full because this package's own PlayerDataExport shares the simple name.
        za.co.weldedor.nerolandcore.data.PlayerDataExport.register("neroeconomy", CoreDataExport::export);
    }

    static JsonElement export(MinecraftServer server, UUID player) {
        return PlayerDataExport.build(server, player);
    }
}
