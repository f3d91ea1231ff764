// Part of the stand-in host: what one mod loader does to start the mod and pass the game's events on.
package host;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface Loader {
    /** Reads the mod's descriptor and creates its entry classes, as the loader does at game start. */
    void initialize() throws ReflectiveOperationException;

    /**
     * Other mods installed next to the mod: each descriptor in the mods folder (the loader's own format:
     * Fabric `*.json`, Forge and NeoForge `*.toml`), and the one inside each mod jar there, is listed as loaded
     * and started after the mod. Entry classes come from the class path, which holds the mod jars.
     */
    void otherMods(java.nio.file.Path mods) throws java.io.IOException, ReflectiveOperationException;

    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    void serverStarted(MinecraftServer server);

    void serverTickEnd(MinecraftServer server);

    void joined(ServerPlayer player);

    void left(ServerPlayer player);

    void dataPacksReloaded(MinecraftServer server, CloseableResourceManager resources, boolean success);

    void serverStopped(MinecraftServer server);

    /** A living entity has died; the source names who killed it. */
    void died(LivingEntity entity, DamageSource source);

    /** Before a player breaks a block: false cancels the break. */
    boolean breakingBlock(Level level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity);

    /** A player right-clicks an entity. */
    void usingEntity(ServerPlayer player, Entity entity, InteractionHand hand);

    /**
     * A hopper moves the stack's count of its item into (insert) or out of the block through a face, with the
     * loader's item API; returns how many moved, or -1 when the block offers no item storage.
     */
    long hopper(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.core.Direction face,
            net.minecraft.world.item.ItemStack stack, boolean insert);

    /** The end of a client tick. */
    void clientTick(net.minecraft.client.Minecraft client);

    /** The client's player types a command: true if it is one of the client's own commands (then it has run). */
    boolean clientCommand(String command) throws com.mojang.brigadier.exceptions.CommandSyntaxException;
}
