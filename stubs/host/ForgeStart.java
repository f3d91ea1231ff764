// Part of the stand-in host: the Forge loader. It reads META-INF/mods.toml, makes each mod's @Mod class with
// its loading context, runs client setup on the mod's bus group and fires Forge's event buses where the game would.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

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
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.items.IItemHandler;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

final class ForgeStart implements Loader {
    @Override
    public void initialize() throws ReflectiveOperationException {
        start(mods(read("META-INF/mods.toml")));
    }

    /** Mods folder: mods.toml-shaped files and each jar's mods.toml; their @Mod classes start after the mod. */
    @Override
    public void otherMods(Path mods) throws IOException, ReflectiveOperationException {
        for (String descriptor : descriptors(mods, ".toml", "META-INF/mods.toml")) {
            start(mods(descriptor));
        }
    }

    /** Like FML: every mod is listed first, then each @Mod class is made and its client setup runs. */
    private static void start(List<String[]> mods) throws ReflectiveOperationException {
        for (String[] mod : mods) {
            ArtifactVersion version = new DefaultArtifactVersion(mod[1]);
            ModList.add(new ModContainer(new IModInfo() {
                public ArtifactVersion getVersion() { return version; }
                public String getModId() { return mod[0]; }
            }));
        }
        for (String[] mod : mods) {
            BusGroup group = BusGroup.create(mod[0]);
            Class<?> entry = modClass(Mod.class, Mod::value, mod[0]);
            if (entry != null) {
                construct(entry, new FMLJavaModLoadingContext(group));
            }
            // Work a listener enqueues runs on the main thread once the event is through.
            List<Runnable> work = new ArrayList<>();
            FMLClientSetupEvent.getBus(group).post(new FMLClientSetupEvent(work::add));
            work.forEach(Runnable::run);
        }
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void serverTickEnd(MinecraftServer server) {
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
    }

    /** The game sends the joining player the data packs' data, then the player is logged in. */
    @Override
    public void joined(ServerPlayer player) {
        OnDatapackSyncEvent.BUS.post(new OnDatapackSyncEvent(player.getServer().getPlayerList(), player));
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void left(ServerPlayer player) {
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /** After a successful reload the data goes to every player: the sync event has no player. */
    @Override
    public void dataPacksReloaded(MinecraftServer server, CloseableResourceManager resources, boolean success) {
        if (success) {
            OnDatapackSyncEvent.BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), null));
        }
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerStoppedEvent.BUS.post(new ServerStoppedEvent(server));
    }

    @Override
    public void died(LivingEntity entity, DamageSource source) {
        LivingDeathEvent.BUS.post(new LivingDeathEvent(entity, source));
    }

    @Override
    public boolean breakingBlock(Level level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        return !BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(level, pos, player));
    }

    @Override
    public void usingEntity(ServerPlayer player, Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific.BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, entity));
    }

    /**
     * Capabilities of block entities: like Forge, a block entity's providers are gathered by the attach event,
     * here on its first lookup; once it is removed its invalidation listeners run.
     */
    private final Map<BlockEntity, AttachCapabilitiesEvent.BlockEntities> attached = new WeakHashMap<>();

    private IItemHandler itemHandler(ServerLevel level, BlockPos pos, Direction face) {
        BlockEntity entity = level.getBlockEntity(pos);
        attached.entrySet().removeIf(e -> {
            if (e.getKey().isRemoved()) {
                e.getValue().getListeners().forEach(Runnable::run);
                return true;
            }
            return false;
        });
        if (entity == null) {
            return null;
        }
        AttachCapabilitiesEvent.BlockEntities event = attached.computeIfAbsent(entity, be -> {
            AttachCapabilitiesEvent.BlockEntities attach = new AttachCapabilitiesEvent.BlockEntities(be);
            AttachCapabilitiesEvent.BlockEntities.BUS.post(attach);
            return attach;
        });
        for (ICapabilityProvider provider : event.getCapabilities().values()) {
            Optional<IItemHandler> handler = provider.getCapability(ForgeCapabilities.ITEM_HANDLER, face).resolve();
            if (handler.isPresent()) {
                return handler.get();
            }
        }
        return null;
    }

    @Override
    public long hopper(ServerLevel level, BlockPos pos, Direction face, ItemStack stack, boolean insert) {
        IItemHandler handler = itemHandler(level, pos, face);
        if (handler == null) {
            return -1;
        }
        int left = stack.getCount();
        for (int slot = 0; slot < handler.getSlots() && left > 0; slot++) {
            if (insert) {
                left = handler.insertItem(slot, stack.copyWithCount(left), false).getCount();
            } else if (ItemStack.isSameItemSameComponents(handler.getStackInSlot(slot), stack)) {
                left -= handler.extractItem(slot, left, false).getCount();
            }
        }
        return stack.getCount() - left;
    }

    @Override
    public void clientTick(Minecraft client) {
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    private final ClientLines.ClientCommands<CommandSourceStack> clientCommands = new ClientLines.ClientCommands<>(
            dispatcher -> RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(dispatcher)),
            () -> Host.source(Minecraft.getInstance().getConnection().serverPlayer()));

    @Override
    public boolean clientCommand(String command) throws CommandSyntaxException {
        return clientCommands.run(command);
    }

    // ----- what the loaders share: descriptors; FML's @Mod classes -----------------------------------------

    /** A resource of the loader's class path (the mod's jar) as text. */
    static String read(String resource) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No " + resource + " on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The files in the mods folder with the suffix, by name. */
    static List<Path> files(Path mods, String suffix) throws IOException {
        if (!Files.isDirectory(mods)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(mods)) {
            return files.filter(f -> f.toString().endsWith(suffix)).sorted().toList();
        }
    }

    /** The mods folder's descriptors as text: files with the loader's suffix, then the entry of each mod jar that has it. */
    static List<String> descriptors(Path mods, String suffix, String entry) throws IOException {
        List<String> texts = new ArrayList<>();
        for (Path file : files(mods, suffix)) {
            texts.add(Files.readString(file));
        }
        for (Path jar : files(mods, ".jar")) {
            try (FileSystem files = FileSystems.newFileSystem(jar)) {
                Path descriptor = files.getPath(entry);
                if (Files.exists(descriptor)) {
                    texts.add(Files.readString(descriptor));
                }
            }
        }
        return texts;
    }

    /** Each [[mods]] table of a mods.toml as {modId, version}. Only `key = "value"` lines are read. */
    static List<String[]> mods(String toml) {
        List<String[]> mods = new ArrayList<>();
        String[] current = null;
        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                current = line.equals("[[mods]]") ? new String[] {null, "0"} : null;
                if (current != null) {
                    mods.add(current);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq < 0 || line.startsWith("#")) {
                continue;
            }
            String key = line.substring(0, eq).strip();
            String value = line.substring(eq + 1).strip().replaceAll("^\"|\"$", "");
            if (key.equals("modId")) {
                current[0] = value;
            } else if (key.equals("version")) {
                current[1] = value;
            }
        }
        return mods;
    }

    /** Class names that name an annotation in their bytes, per annotation; found once by reading the class folders. */
    private static final Map<Class<?>, List<String>> ANNOTATED = new HashMap<>();

    /**
     * The class on the class path annotated as the entry of modId, found as FML finds it: by reading the
     * class files for the annotation, then loading (without initialising) the classes that carry it.
     */
    static <A extends Annotation> Class<?> modClass(Class<A> annotation, Function<A, String> modId, String id)
            throws ClassNotFoundException {
        List<String> names;
        synchronized (ANNOTATED) {
            names = ANNOTATED.computeIfAbsent(annotation, ForgeStart::scan);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : names) {
            Class<?> type = Class.forName(name, false, loader);
            A mod = type.getAnnotation(annotation);
            if (mod != null && modId.apply(mod).equals(id)) {
                return type;
            }
        }
        return null;
    }

    private static List<String> scan(Class<?> annotation) {
        String marker = "L" + annotation.getName().replace('.', '/') + ";";
        List<String> found = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL root : Collections.list(loader.getResources(""))) {
                if (root.getProtocol().equals("file")) {
                    scan(Path.of(root.toURI()), marker, found);
                }
            }
            // The host's class loader also holds the mod jars of the mods folder.
            for (URL jar : ((URLClassLoader) loader).getURLs()) {
                if (jar.getPath().endsWith(".jar")) {
                    try (FileSystem files = FileSystems.newFileSystem(Path.of(jar.toURI()))) {
                        scan(files.getPath("/"), marker, found);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void scan(Path dir, String marker, List<String> found) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(marker)) {
                    String name = dir.relativize(file).toString();
                    found.add(name.substring(0, name.length() - 6).replace(file.getFileSystem().getSeparator(), "."));
                }
            }
        }
    }

    /** Makes an entry class with its public constructor, each parameter taken from what the loader offers. */
    static Object construct(Class<?> type, Object... offered) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] wanted = constructor.getParameterTypes();
        Object[] args = new Object[wanted.length];
        for (int i = 0; i < wanted.length; i++) {
            for (Object offer : offered) {
                if (wanted[i].isInstance(offer)) {
                    args[i] = offer;
                }
            }
            if (args[i] == null) {
                throw new IllegalStateException(type.getName() + " asks for a " + wanted[i].getName());
            }
        }
        return constructor.newInstance(args);
    }
}
