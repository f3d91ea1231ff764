// Stand-in for net.minecraft.world.ContainerHelper (R): a plain replacement written from the mod's calls.
package net.minecraft.world;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ContainerHelper {
    public static ItemStack removeItem(List<ItemStack> stacks, int slot, int amount) { return null; }
    public static ItemStack takeItem(List<ItemStack> stacks, int slot) { return null; }
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) { }
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) { }
    protected ContainerHelper() {}
}
