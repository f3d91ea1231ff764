// Stand-in for net.minecraft.world.item.ItemStack (R): a plain replacement written from the mod's calls.
package net.minecraft.world.item;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static ItemStack EMPTY = null;
    public boolean isEmpty() { return false; }
    public ItemStack split(int amount) { return null; }
    public int getCount() { return 0; }
    public ItemStack copyWithCount(int count) { return null; }
    public boolean is(TagKey<Item> tag) { return false; }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return false; }
    public void shrink(int amount) { }
    public int getMaxStackSize() { return 0; }
    public static int hashItemAndComponents(ItemStack stack) { return 0; }
    public Item getItem() { return null; }
    public ItemStack(ItemLike item, int count) {}
    public ItemStack copy() { return null; }
    public ItemStack(ItemLike item) {}
    public boolean isStackable() { return false; }
    public boolean isDamaged() { return false; }
    public static boolean matches(ItemStack a, ItemStack b) { return false; }
    public void setCount(int count) { }
    public Component getItemName() { return null; }
    public void grow(int amount) { }
    public boolean has(DataComponentType<?> type) { return false; }
    public ItemEnchantments getEnchantments() { return null; }
    public boolean isDamageableItem() { return false; }
    public int getMaxDamage() { return 0; }
    public int getDamageValue() { return 0; }
    public DataComponentPatch getComponentsPatch() { return null; }
    public static Codec<ItemStack> CODEC = null;
    public Holder<Item> typeHolder() { return null; }
    protected ItemStack() {}
}
