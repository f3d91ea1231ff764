// Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments: enchantments on a stack (always none here).
package net.minecraft.world.item.enchantment;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments();

    private ItemEnchantments() {}

    public int size() { return 0; }
}
