// Stand-in for net.minecraft.world.level.block.state.properties.EnumProperty: the game's enum-valued block state property (inert).
package net.minecraft.world.level.block.state.properties;

public class EnumProperty <T extends Enum<T>> extends Property<T> {
    protected EnumProperty() {}
}
