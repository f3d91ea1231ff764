// Part of the stand-in host: the Fabric loader. It reads fabric.mod.json, creates the main and client
// entrypoints and fires Fabric's event holders where the game would.
package host;

import java.io.IOException;
import java.nio.file.Path;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;

final class FabricStart implements Loader {
    /**
     * Client command listeners get null as the command build context, where Fabric passes a real
     * one.
     */
    private final ClientLines.ClientCommands<FabricClientCommandSource> clientCommands = new ClientLines.ClientCommands<>(
            dispatcher -> ClientCommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(dispatcher, null)),
            () -> new FabricClientCommandSource() { });

    @Override
    public void initialize() throws ReflectiveOperationException {
        // This mod's client entrypoints run here, before otherMods starts the main entrypoints of
        // the mods folder; Fabric runs the main entrypoints of every mod before any client
        // entrypoint.
        JsonObject entrypoints = start(JsonParser.parseString(ForgeStart.read("fabric.mod.json")).getAsJsonObject());
        for (JsonElement client : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(client.getAsString())).onInitializeClient();
        }
    }

    /** Mods folder: fabric.mod.json-shaped files and each jar's fabric.mod.json; their main entrypoints run after the mod's. */
    @Override
    public void otherMods(Path mods) throws IOException, ReflectiveOperationException {
        for (String descriptor : ForgeStart.descriptors(mods, ".json", "fabric.mod.json")) {
            start(JsonParser.parseString(descriptor).getAsJsonObject());
        }
    }

    /** Lists the descriptor's mod as loaded and runs its main entrypoints; returns its entrypoints (null when none). */
    private static JsonObject start(JsonObject descriptor) throws ReflectiveOperationException {
        String id = descriptor.get("id").getAsString();
        String version = descriptor.get("version").getAsString();
        ModMetadata metadata = new ModMetadata() {
            public net.fabricmc.loader.api.Version getVersion() { return () -> version; }
            public String getId() { return id; }
        };
        FabricLoader.MODS.add(() -> metadata);
        JsonObject entrypoints = descriptor.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has("main")) {
            // Each entry is read only as a class name string; Fabric also accepts entrypoint
            // objects with an adapter and a value, and method or field references.
            for (JsonElement main : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) create(main.getAsString())).onInitialize();
            }
        }
        return entrypoints;
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                .getDeclaredConstructor().newInstance();
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The command build context is null and the environment is always DEDICATED; Fabric passes
        // a real context and the environment of the running server.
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
        // The packet sender argument is null here, where Fabric passes a sender for the player's
        // connection.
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

    @Override
    public void died(LivingEntity entity, DamageSource source) {
        ServerLivingEntityEvents.AFTER_DEATH.listeners().forEach(l -> l.afterDeath(entity, source));
    }

    @Override
    public boolean breakingBlock(Level level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        return PlayerBlockBreakEvents.BEFORE.listeners().stream()
                .allMatch(l -> l.beforeBlockBreak(level, player, pos, state, blockEntity));
    }

    @Override
    public long hopper(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.core.Direction face,
            net.minecraft.world.item.ItemStack stack, boolean insert) {
        var storage = net.fabricmc.fabric.api.transfer.v1.item.ItemStorage.SIDED.find(level, pos, face);
        if (storage == null) {
            return -1;
        }
        var variant = net.fabricmc.fabric.api.transfer.v1.item.ItemVariant.of(stack);
        try (var transaction = net.fabricmc.fabric.api.transfer.v1.transaction.Transaction.openOuter()) {
            long moved = insert ? storage.insert(variant, stack.getCount(), transaction)
                    : storage.extract(variant, stack.getCount(), transaction);
            transaction.commit();
            return moved;
        }
    }

    @Override
    public void clientTick(Minecraft client) {
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(client));
    }

    /** Fabric registers the client commands when the client first needs them; other commands go to the server. */
    @Override
    public boolean clientCommand(String command) throws CommandSyntaxException {
        return clientCommands.run(command);
    }

    /** Anything but PASS from a listener ends the use. */
    @Override
    public void usingEntity(ServerPlayer player, Entity entity, InteractionHand hand) {
        for (UseEntityCallback listener : UseEntityCallback.EVENT.listeners()) {
            InteractionResult result = listener.interact(player, player.level(), hand, entity, new EntityHitResult(entity));
            if (result != InteractionResult.PASS) {
                return;
            }
        }
    }
}
