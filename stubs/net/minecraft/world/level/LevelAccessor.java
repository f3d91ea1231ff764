// Stand-in for net.minecraft.world.level.LevelAccessor: the game's level access.
package net.minecraft.world.level;

public interface LevelAccessor {
}
