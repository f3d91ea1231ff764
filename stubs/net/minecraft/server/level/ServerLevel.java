// Stand-in for net.minecraft.server.level.ServerLevel: a level on the server, with its saved data.
package net.minecraft.server.level;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final SavedDataStorage dataStorage;
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        String folder = dimension.identifier().getPath().equals("overworld") ? "data"
                : "dimensions/" + dimension.identifier().getNamespace() + "/" + dimension.identifier().getPath() + "/data";
        this.dataStorage = new SavedDataStorage(server.getWorldPath(LevelResource.ROOT).resolve(folder), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public SavedDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return new ServerChunkCache(this); }

    public boolean shouldTickBlocksAt(BlockPos pos) { return true; }

    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public Entity getEntity(UUID id) { return entities.get(id); }

    public void tick() {
        gameTime++;
    }
}
