// Stand-in for net.minecraft.core.registries.BuiltInRegistries (R): a plain replacement written from the mod's calls.
package net.minecraft.core.registries;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static DefaultedRegistry<Item> ITEM = null;
    public static DefaultedRegistry<EntityType<?>> ENTITY_TYPE = null;
    public static DefaultedRegistry<Block> BLOCK = null;
    protected BuiltInRegistries() {}
}
