// Stand-in for za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.registry;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityTypeCompat {
    public static <T extends BlockEntity> BlockEntityType<T> create(BlockEntityType.BlockEntitySupplier<T> factory, Block... blocks) { return null; }
    protected BlockEntityTypeCompat() {}
}
