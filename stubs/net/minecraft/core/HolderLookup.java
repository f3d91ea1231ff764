// Stand-in for net.minecraft.core.HolderLookup: access to registries; Provider makes registry-aware codec ops.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

public interface HolderLookup<T> {
    interface Provider {
        /** The ops wrapped with this provider's registries, as item-stack codecs expect. */
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
