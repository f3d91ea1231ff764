// Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties (I): a plain replacement written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static EnumProperty<Direction> HORIZONTAL_FACING = null;
    protected BlockStateProperties() {}
}
