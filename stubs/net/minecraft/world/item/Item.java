// Stand-in for net.minecraft.world.item.Item: an item kind with its id, stack size and durability.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    final int maxDamage;
    private final String descriptionId;

    public Item(Item.Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        // Without an id this stub falls back to a placeholder description id, whereas the game's
        // Item requires an id in its properties and throws when none is set.
        this.descriptionId = id == null ? "item.unregistered"
                : "item." + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
    }

    /** The block item placing this block, or AIR. */
    public static Item byBlock(Block block) {
        synchronized (BY_BLOCK) {
            return BY_BLOCK.getOrDefault(block, Items.AIR);
        }
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public String getDescriptionId() { return descriptionId; }

    /** Right-click on a block; PASS lets other handling run. */
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /** Right-click in the air. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    public String toString() { return id == null ? "[unregistered]" : id.identifier().toString(); }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private int maxDamage;

        public Properties() {}

        public Item.Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Item.Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** Damageable with this many uses; such items do not stack. */
        public Item.Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }
    }
}
