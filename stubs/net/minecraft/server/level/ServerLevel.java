// Stand-in for net.minecraft.server.level.ServerLevel: a level on the server: its saved data, its entities, its
// players and block entities ticking, and its blocks saved to <level folder>/blocks.dat and read back on start.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final SavedDataStorage dataStorage;
    private final Path blocksFile;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path folder = dimension.identifier().getPath().equals("overworld") ? root
                : root.resolve("dimensions/" + dimension.identifier().getNamespace() + "/" + dimension.identifier().getPath());
        this.dataStorage = new SavedDataStorage(folder.resolve("data"), server.registryAccess());
        this.blocksFile = folder.resolve("blocks.dat");
        loadBlocks();
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public SavedDataStorage getDataStorage() { return dataStorage; }

    /**
     * A new cache object is made on each call, where the game returns the level's one chunk
     * source.
     */
    public ServerChunkCache getChunkSource() { return new ServerChunkCache(this); }

    /**
     * Always true here; the game answers true only for positions in chunks loaded far enough to
     * tick blocks.
     */
    public boolean shouldTickBlocksAt(BlockPos pos) { return true; }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // An entity whose UUID is already present replaces the old one and true is still returned,
        // whereas the game refuses the duplicate and returns false.
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** A live entity of this level; discarded ones are gone. */
    public Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        if (entity != null && entity.isRemoved()) {
            entities.remove(id);
            return null;
        }
        return entity;
    }

    /** The live entities of this level. */
    public List<Entity> getAllEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return new ArrayList<>(entities.values());
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entityClass.isInstance(entity) && area.contains(entity.position()) && filter.test(entityClass.cast(entity))) {
                found.add(entityClass.cast(entity));
            }
        }
        return found;
    }

    /** One game tick: time, the players here (their open menus), then the block entities. */
    public void tick() {
        // Only game time, the players here and block entities advance; the game's level tick also
        // runs weather, entities, scheduled block and fluid ticks and more.
        gameTime++;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                player.tick();
            }
        }
        tickBlockEntities();
    }

    /** Writes the placed blocks with their block entities' data, then the saved data. */
    public void save() {
        if (!blocks().isEmpty() || Files.exists(blocksFile)) {
            ListTag list = new ListTag();
            for (Map.Entry<BlockPos, BlockState> placed : blocks().entrySet()) {
                CompoundTag tag = new CompoundTag();
                tag.put("Pos", new LongTag(placed.getKey().asLong()));
                tag.put("Block", new StringTag(BuiltInRegistries.BLOCK.getKey(placed.getValue().getBlock()).toString()));
                BlockEntity entity = getBlockEntity(placed.getKey());
                if (entity != null) {
                    TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
                    entity.saveWithoutMetadata(output);
                    tag.put("BlockEntity", output.buildResult());
                }
                list.add(tag);
            }
            CompoundTag root = new CompoundTag();
            root.put("Blocks", list);
            try {
                Files.createDirectories(blocksFile.getParent());
                NbtIo.writeCompressed(root, blocksFile);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        dataStorage.saveAll();
    }

    private void loadBlocks() {
        if (!Files.exists(blocksFile)) {
            return;
        }
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!(root.get("Blocks") instanceof ListTag list)) {
            return;
        }
        for (Tag entry : list) {
            CompoundTag tag = (CompoundTag) entry;
            BlockPos pos = BlockPos.of(((LongTag) tag.get("Pos")).value());
            Identifier id = Identifier.tryParse(((StringTag) tag.get("Block")).value());
            Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            if (block == null) {
                continue;
            }
            setBlock(pos, block.defaultBlockState(), 2);
            BlockEntity entity = getBlockEntity(pos);
            if (entity != null && tag.get("BlockEntity") instanceof CompoundTag data) {
                entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), data));
            }
        }
    }
}
