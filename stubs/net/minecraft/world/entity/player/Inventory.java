// Stand-in for net.minecraft.world.entity.player.Inventory (R): a plain replacement written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public boolean add(ItemStack stack) { return false; }
    public NonNullList<ItemStack> getNonEquipmentItems() { return null; }
    public Player player;
    protected Inventory() {}
}
