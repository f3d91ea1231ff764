// Stand-in for net.minecraft.world.item.BlockItem (R): a plain replacement written from the mod's calls.
package net.minecraft.world.item;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Block block, Item.Properties properties) {}
    protected BlockItem() {}
}
