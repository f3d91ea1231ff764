package za.co.weldedor.neroeconomy.market;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

/**
 * Codec for stacks held in the marketplace store.
 *
 * <p>Vanilla's ItemStack codec needs registry context, which plain ops lack. When
 * registries are bound and the ops carry none, a serialisation context is wrapped
 * around them.
 */
public final class StoredStacks {
    /**
     * Volatile, so a bind or unbind on one thread is seen by codec calls on other threads.
     */
    private static volatile HolderLookup.Provider registries;

    private StoredStacks() {}

    public static void bind(HolderLookup.Provider provider) {
        registries = provider;
    }

    public static void unbind() {
        registries = null;
    }

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            return ItemStack.CODEC.encode(stack, withRegistries(ops), prefix);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return ItemStack.CODEC.decode(withRegistries(ops), input);
        }

        @Override
        public String toString() {
            return "StoredStacks";
        }
    };

    private static <T> DynamicOps<T> withRegistries(DynamicOps<T> ops) {
        // Read once into a local, so an unbind between the null check and the use cannot hand null
        // to createSerializationContext.
        HolderLookup.Provider known = registries;
        // RegistryOps already carry registries and are left as they are. With nothing bound, the
        // ops also pass through unchanged.
        if (!(ops instanceof RegistryOps) && known != null) {
            return known.createSerializationContext(ops);
        }
        return ops;
    }
}
