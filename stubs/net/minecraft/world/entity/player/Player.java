// Stand-in for net.minecraft.world.entity.player.Player (R): a plain replacement written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class Player extends LivingEntity {
    public AbstractContainerMenu containerMenu;
    public void closeContainer() { }
    public boolean isCreative() { return false; }
    public boolean hasInfiniteMaterials() { return false; }
    public boolean mayBuild() { return false; }
    public boolean mayInteract(ServerLevel level, BlockPos pos) { return false; }
    public Inventory getInventory() { return null; }
    protected Player() {}
}
