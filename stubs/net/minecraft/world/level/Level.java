// Stand-in for net.minecraft.world.level.Level: a dimension with its time, its placed blocks and their block
// entities (all chunks count as loaded), and the ticking of those block entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, BlockGetter {
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected long gameTime;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** In placing order, which is also the order they tick in. */
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    public abstract MinecraftServer getServer();
    public abstract RegistryAccess registryAccess();

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, chunkX, chunkZ); }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Every block entity of the level, in placing order. */
    public List<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); }

    /** Every placed (non-air) block by position. */
    public Map<BlockPos, BlockState> blocks() { return blocks; }

    /**
     * Places a block. A different block replacing one with a block entity first runs the entity's
     * removal side effects (drops), then the entity is removed; a block that carries one gets a new one.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        BlockEntity oldEntity = blockEntities.get(pos);
        boolean newBlock = old.getBlock() != state.getBlock();
        if (oldEntity != null && newBlock) {
            if (!clientSide) {
                oldEntity.preRemoveSideEffects(pos, old);
            }
            removeBlockEntity(pos);
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (newBlock && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity entity = entityBlock.newBlockEntity(pos, state);
            if (entity != null) {
                setBlockEntity(entity);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Adds a block entity at its position (replacing any), with the ticker its block gives it. */
    @SuppressWarnings("unchecked")
    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        entity.setLevel(this);
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) {
            old.setRemoved();
        }
        tickers.remove(pos);
        if (entity.getBlockState().getBlock() instanceof EntityBlock block) {
            BlockEntityTicker<BlockEntity> ticker = block.getTicker(this, entity.getBlockState(),
                    (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) entity.getType());
            if (ticker != null) {
                tickers.put(pos, ticker);
            }
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        tickers.remove(pos);
        if (entity != null) {
            entity.setRemoved();
        }
    }

    /** Runs each block entity's ticker once. */
    protected void tickBlockEntities() {
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> entry : new ArrayList<>(tickers.entrySet())) {
            BlockEntity entity = blockEntities.get(entry.getKey());
            if (entity != null && !entity.isRemoved()) {
                entry.getValue().tick(this, entity.getBlockPos(), entity.getBlockState(), entity);
            }
        }
    }

    public boolean addFreshEntity(Entity entity) { return false; }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area, Predicate<? super T> filter) {
        return List.of();
    }
}
