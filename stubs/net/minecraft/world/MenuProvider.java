// Stand-in for net.minecraft.world.MenuProvider (R): a plain replacement written from the mod's calls.
package net.minecraft.world;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    default Component getDisplayName() { return null; }
    default AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) { return null; }
}
