// Stand-in for net.minecraft.world.level.BlockGetter: the game's read access to blocks.
package net.minecraft.world.level;

public interface BlockGetter {
}
