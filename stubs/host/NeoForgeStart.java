// Part of the stand-in host: the NeoForge loader. It reads META-INF/neoforge.mods.toml, makes each mod's @Mod class
// with its own mod bus and container, posts the mod-bus registration events and fires NeoForge.EVENT_BUS where the
// game would. Both buses are real ones from net.neoforged:bus.
package host;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

final class NeoForgeStart implements Loader {
    @Override
    public void initialize() throws ReflectiveOperationException {
        // The bus logs through log4j; without NeoForge's log4j core, its simple logger is named so it does not complain.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        start(ForgeStart.mods(ForgeStart.read("META-INF/neoforge.mods.toml")));
    }

    /** Mods folder: neoforge.mods.toml-shaped files and each jar's neoforge.mods.toml; their @Mod classes start after it. */
    @Override
    public void otherMods(Path mods) throws IOException, ReflectiveOperationException {
        for (String descriptor : ForgeStart.descriptors(mods, ".toml", "META-INF/neoforge.mods.toml")) {
            start(ForgeStart.mods(descriptor));
        }
    }

    /** Like FML: every mod is listed first, then each @Mod class is made and the mod-bus events go to its bus. */
    private static void start(List<String[]> mods) throws ReflectiveOperationException {
        for (String[] mod : mods) {
            ArtifactVersion version = new DefaultArtifactVersion(mod[1]);
            ModList.get().add(new ModContainer(new IModInfo() {
                public ArtifactVersion getVersion() { return version; }
                public String getModId() { return mod[0]; }
            }));
        }
        for (String[] mod : mods) {
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = ModList.get().getModContainerById(mod[0]).orElseThrow();
            Class<?> entry = ForgeStart.modClass(Mod.class, Mod::value, mod[0]);
            if (entry != null) {
                ForgeStart.construct(entry, modBus, container, FMLEnvironment.getDist());
            }
            // Only these three mod-bus events are posted. Real FML also fires others, such as
            // FMLCommonSetupEvent and RegisterEvent, so a mod listening for those sees nothing
            // here.
            modBus.post(new RegisterPayloadHandlersEvent());
            modBus.post(new RegisterCapabilitiesEvent());
            modBus.post(new RegisterMenuScreensEvent());
        }
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void serverTickEnd(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    /** The game sends the joining player the data packs' data, then the player is logged in. */
    @Override
    public void joined(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(player.getServer().getPlayerList(), player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void left(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /** After a successful reload the data goes to every player: the sync event has no player. */
    @Override
    public void dataPacksReloaded(MinecraftServer server, CloseableResourceManager resources, boolean success) {
        if (success) {
            NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), null));
        }
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    @Override
    public void died(LivingEntity entity, DamageSource source) {
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source));
    }

    @Override
    public boolean breakingBlock(Level level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        // The block state and block entity arguments are ignored; the event is built from the
        // level, the position and the player alone.
        return !NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, player)).isCanceled();
    }

    @Override
    public long hopper(ServerLevel level, BlockPos pos, Direction face, ItemStack stack, boolean insert) {
        ResourceHandler<ItemResource> handler = Capabilities.Item.BLOCK.getCapability(level, pos, null, null, face);
        if (handler == null) {
            return -1;
        }
        ItemResource resource = ItemResource.of(stack);
        int moved = 0;
        for (int index = 0; index < handler.size() && moved < stack.getCount(); index++) {
            moved += insert ? handler.insert(index, resource, stack.getCount() - moved)
                    : handler.extract(index, resource, stack.getCount() - moved);
        }
        return moved;
    }

    @Override
    public void clientTick(Minecraft client) {
        // The client argument is unused, because the posted tick event carries no client.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private final ClientLines.ClientCommands<CommandSourceStack> clientCommands = new ClientLines.ClientCommands<>(
            dispatcher -> NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher)),
            () -> Host.source(Minecraft.getInstance().getConnection().serverPlayer()));

    @Override
    public boolean clientCommand(String command) throws CommandSyntaxException {
        return clientCommands.run(command);
    }

    @Override
    public void usingEntity(ServerPlayer player, Entity entity, InteractionHand hand) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, entity));
    }
}
