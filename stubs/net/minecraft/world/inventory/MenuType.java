// Stand-in for net.minecraft.world.inventory.MenuType (R): a plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType <T extends AbstractContainerMenu> {
    public MenuType(MenuType.MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {}
    protected MenuType() {}
    public interface MenuSupplier <T extends AbstractContainerMenu> {
        T create(int containerId, Inventory playerInventory);
    }
}
