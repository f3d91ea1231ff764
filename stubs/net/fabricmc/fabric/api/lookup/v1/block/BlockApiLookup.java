// Stand-in for net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.lookup.v1.block;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public interface BlockApiLookup <A, C> {
    default <T extends BlockEntity> void registerForBlockEntity(BiFunction<? super T,C,A> provider, BlockEntityType<T> blockEntityType) { }
}
