// Stand-in for net.neoforged.neoforge.transfer.item.ItemResource: an item with its components, without a count.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;

public final class ItemResource {
    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemResource of(ItemStack stack) {
        return new ItemResource(stack.copyWithCount(1));
    }

    public ItemStack toStack(int count) {
        return prototype.copyWithCount(count);
    }

    /** The same item with the same components, whatever the stack's count. */
    public boolean matches(ItemStack stack) {
        return ItemStack.isSameItemSameComponents(prototype, stack);
    }
}
