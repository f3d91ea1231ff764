// Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties: the game's block state properties (this stand-in's states have none).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static EnumProperty<Direction> HORIZONTAL_FACING = null;
    protected BlockStateProperties() {}
}
