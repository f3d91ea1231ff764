// Stand-in for net.minecraft.world.SimpleContainer (R): a plain replacement written from the mod's calls.
package net.minecraft.world;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    public SimpleContainer(int size) {}
    public void setItem(int slot, ItemStack stack) { }
    public ItemStack getItem(int slot) { return null; }
    public ItemStack removeItem(int slot, int amount) { return null; }
    protected SimpleContainer() {}
}
