// Part of the stand-in host: what one mod loader does to start the mod and pass the game's events on.
package host;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.CloseableResourceManager;

public interface Loader {
    /** Reads the mod's descriptor and creates its entry classes, as the loader does at game start. */
    void initialize() throws ReflectiveOperationException;

    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    void serverStarted(MinecraftServer server);

    void serverTickEnd(MinecraftServer server);

    void joined(ServerPlayer player);

    void left(ServerPlayer player);

    void dataPacksReloaded(MinecraftServer server, CloseableResourceManager resources, boolean success);

    void serverStopped(MinecraftServer server);
}
