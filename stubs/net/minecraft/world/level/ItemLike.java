// Stand-in for net.minecraft.world.level.ItemLike: anything that stands for an item.
package net.minecraft.world.level;

public interface ItemLike {
}
