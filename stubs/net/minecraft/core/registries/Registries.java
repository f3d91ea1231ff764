// Stand-in for net.minecraft.core.registries.Registries (R): a plain replacement written from the mod's calls.
package net.minecraft.core.registries;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class Registries {
    public static ResourceKey<Registry<Item>> ITEM = null;
    public static ResourceKey<Registry<Level>> DIMENSION = null;
    public static ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE = null;
    public static ResourceKey<Registry<MenuType<?>>> MENU = null;
    public static ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TAB = null;
    public static ResourceKey<Registry<Block>> BLOCK = null;
    protected Registries() {}
}
