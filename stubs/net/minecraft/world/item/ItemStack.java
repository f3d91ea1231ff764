// Stand-in for net.minecraft.world.item.ItemStack: a counted stack of an item with its component patch.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    private static final Codec<Item> ITEM_ID = Codec.STRING.xmap(
            id -> BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id)), item -> BuiltInRegistries.ITEM.getKey(item).toString());
    private static final Codec<ItemStack> FIELDS = RecordCodecBuilder.create(i -> i.group(
            ITEM_ID.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count").<Integer>xmap(c -> c.orElse(1), Optional::of).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, ItemStack::new));

    /** {"id": "ns:item", "count": n, "components": {...}}; like the game's, it refuses empty stacks and counts outside 1..99. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            String problem = invalid(stack);
            return problem != null ? DataResult.error(() -> problem) : FIELDS.encode(stack, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return FIELDS.decode(ops, input).flatMap(read -> {
                String problem = invalid(read.getFirst());
                return problem != null ? DataResult.error(() -> problem) : DataResult.success(read);
            });
        }

        @Override
        public String toString() { return "ItemStack"; }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item instanceof Item i ? i : item instanceof Block b ? Item.byBlock(b) : Items.AIR;
        this.count = count;
    }

    private ItemStack(Item item, int count, DataComponentPatch patch) {
        this(item, count);
        patch.entrySet().forEach(e -> components.put(e.getKey(), e.getValue()));
    }

    private static String invalid(ItemStack stack) {
        if (stack.item == null || stack.item == Items.AIR) {
            return "Item must not be minecraft:air";
        }
        return stack.count < 1 || stack.count > 99 ? "Value " + stack.count + " outside of range [1:99]" : null;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> typeHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }
    public boolean is(TagKey<Item> tag) { return typeHolder().is(tag); }

    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { setCount(count - amount); }

    /** Takes up to amount off this stack and returns them as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    // Like the game's component lookups, these read the item even while the count is 0.
    public int getMaxStackSize() { return item == null ? 1 : item.getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    public boolean isDamageableItem() { return item != null && item.maxDamage > 0; }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    /**
     * Reads only the item's durability, so a max-damage component on the stack is ignored, unlike
     * the game, which reads that component.
     */
    public int getMaxDamage() { return item == null ? 0 : item.maxDamage; }

    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        return damage == null ? 0 : Math.clamp(damage, 0, getMaxDamage());
    }

    /** The component's value: the stack's own, else the item's default (damage 0 on damageable items). */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        Object value = components.get(type);
        return value != null ? (T) value : prototype(type);
    }

    @SuppressWarnings("unchecked")
    private <T> T prototype(DataComponentType<T> type) {
        // Damage is the only default known here, whereas the game's items carry a full prototype
        // (max stack size, max damage, item name and more). For other components, get gives null
        // and has gives false where the game would report the item's default.
        return type == DataComponents.DAMAGE && isDamageableItem() ? (T) Integer.valueOf(0) : null;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    public DataComponentPatch getComponentsPatch() { return new DataComponentPatch(components); }
    /**
     * Always empty in this stub; the game returns the stack's enchantments component, so enchanted
     * stacks read as unenchanted here.
     */
    public ItemEnchantments getEnchantments() { return ItemEnchantments.EMPTY; }
    public Component getItemName() { return Component.translatable(getItem().getDescriptionId()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    /** Same item, components and count. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** A hash agreeing with isSameItemSameComponents. */
    public static int hashItemAndComponents(ItemStack stack) {
        if (stack == null) {
            return 0;
        }
        int hash = 31 + stack.getItem().hashCode();
        // Hashes only the stack's own components, whereas the game hashes the merged components,
        // including the item's defaults.
        return 31 * hash + (stack.isEmpty() ? 0 : stack.components.hashCode());
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
