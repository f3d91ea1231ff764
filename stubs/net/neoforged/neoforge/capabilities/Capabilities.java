// Stand-in for net.neoforged.neoforge.capabilities.Capabilities: NeoForge's own capabilities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public class Capabilities {
    protected Capabilities() {}

    /**
     * Only BLOCK is here; NeoForge's Capabilities.Item also holds entity and item capabilities.
     */
    public static class Item {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static final BlockCapability<ResourceHandler<ItemResource>, Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "item_handler"), (Class) ResourceHandler.class);

        protected Item() {}
    }
}
