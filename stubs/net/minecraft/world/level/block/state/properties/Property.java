// Stand-in for net.minecraft.world.level.block.state.properties.Property: the game's block state property (inert).
package net.minecraft.world.level.block.state.properties;

public abstract class Property <T extends Comparable<T>> {
    protected Property() {}
}
