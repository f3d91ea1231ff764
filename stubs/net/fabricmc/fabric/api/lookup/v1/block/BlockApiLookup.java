// Stand-in for net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup: finds an API (e.g. item storage) at a block,
// from providers registered per block-entity type.
package net.fabricmc.fabric.api.lookup.v1.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public interface BlockApiLookup<A, C> {
    <T extends BlockEntity> void registerForBlockEntity(BiFunction<? super T, C, A> provider, BlockEntityType<T> blockEntityType);

    /** The API of the block entity at the position, or null when there is none. */
    A find(Level level, BlockPos pos, C context);

    /**
     * Ignores the id and both classes and builds a new lookup on each call, whereas Fabric returns
     * one shared lookup per identifier.
     */
    static <A, C> BlockApiLookup<A, C> get(Identifier lookupId, Class<A> apiClass, Class<C> contextClass) {
        return new BlockApiLookup<>() {
            private final Map<BlockEntityType<?>, BiFunction<BlockEntity, C, A>> providers = new ConcurrentHashMap<>();

            @Override
            @SuppressWarnings("unchecked")
            public <T extends BlockEntity> void registerForBlockEntity(BiFunction<? super T, C, A> provider, BlockEntityType<T> type) {
                providers.put(type, (entity, context) -> provider.apply((T) entity, context));
            }

            @Override
            public A find(Level level, BlockPos pos, C context) {
                BlockEntity entity = level.getBlockEntity(pos);
                // Only block-entity providers are consulted; Fabric also tries block and fallback
                // providers.
                BiFunction<BlockEntity, C, A> provider = entity == null ? null : providers.get(entity.getType());
                return provider == null ? null : provider.apply(entity, context);
            }
        };
    }
}
