// Stand-in for net.minecraft.world.entity.LivingEntity (R): a plain replacement written from the mod's calls.
package net.minecraft.world.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntity extends Entity {
    public ItemStack getMainHandItem() { return null; }
    protected LivingEntity() {}
}
