// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (I): a plain replacement written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        ResourceKey<Block> id;

        public BlockBehaviour.Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public BlockBehaviour.Properties noOcclusion() { return this; }
        public BlockBehaviour.Properties sound(SoundType sound) { return this; }
        public BlockBehaviour.Properties requiresCorrectToolForDrops() { return this; }
        public BlockBehaviour.Properties strength(float destroyTime, float explosionResistance) { return this; }
        public BlockBehaviour.Properties mapColor(MapColor color) { return this; }
        public static BlockBehaviour.Properties of() { return new BlockBehaviour.Properties(); }
    }
}
