// Stand-in for net.fabricmc.fabric.api.transfer.v1.item.ItemVariant: an item with its components, without a count.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.minecraft.world.item.ItemStack;

/**
 * There is no equals here, but Fabric's variants compare equal by item and components.
 */
public final class ItemVariant {
    private final ItemStack prototype;

    private ItemVariant(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemVariant of(ItemStack stack) { return new ItemVariant(stack.copyWithCount(1)); }

    public boolean matches(ItemStack stack) { return ItemStack.isSameItemSameComponents(prototype, stack); }
    public ItemStack toStack(int count) { return prototype.copyWithCount(count); }
}
