// Stand-in for net.minecraft.world.item.Item (R): a plain replacement written from the mod's calls.
package net.minecraft.world.item;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    public int getDefaultMaxStackSize() { return 0; }
    public Item(Item.Properties properties) {}
    public InteractionResult useOn(UseOnContext context) { return null; }
    protected Item() {}
    public static class Properties {
        public Item.Properties setId(ResourceKey<Item> id) { return this; }
        public Properties() {}
        public Item.Properties stacksTo(int maxStackSize) { return this; }
    }
}
