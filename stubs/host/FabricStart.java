// Part of the stand-in host: the Fabric loader. It reads fabric.mod.json, creates the main and client
// entrypoints and fires Fabric's event holders where the game would.
package host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.CloseableResourceManager;

final class FabricStart implements Loader {
    @Override
    public void initialize() throws ReflectiveOperationException {
        JsonObject descriptor;
        try (Reader reader = new InputStreamReader(Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            descriptor = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("fabric.mod.json", e);
        }
        String id = descriptor.get("id").getAsString();
        String version = descriptor.get("version").getAsString();
        ModMetadata metadata = new ModMetadata() {
            public net.fabricmc.loader.api.Version getVersion() { return () -> version; }
            public String getId() { return id; }
        };
        FabricLoader.MODS.add(() -> metadata);
        JsonObject entrypoints = descriptor.getAsJsonObject("entrypoints");
        for (JsonElement main : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(main.getAsString())).onInitialize();
        }
        for (JsonElement client : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(client.getAsString())).onInitializeClient();
        }
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                .getDeclaredConstructor().newInstance();
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandRegistrationCallback.EVENT.listeners()
                .forEach(l -> l.register(dispatcher, null, Commands.CommandSelection.DEDICATED));
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(l -> l.onServerStarted(server));
    }

    @Override
    public void serverTickEnd(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.listeners().forEach(l -> l.onEndTick(server));
    }

    @Override
    public void joined(ServerPlayer player) {
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(player);
        ServerPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(handler, null, player.getServer()));
    }

    @Override
    public void left(ServerPlayer player) {
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(player);
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(handler, player.getServer()));
    }

    @Override
    public void dataPacksReloaded(MinecraftServer server, CloseableResourceManager resources, boolean success) {
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.listeners().forEach(l -> l.endDataPackReload(server, resources, success));
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.listeners().forEach(l -> l.onServerStopped(server));
    }
}
