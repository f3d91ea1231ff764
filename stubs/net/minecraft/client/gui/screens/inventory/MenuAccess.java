// Stand-in for net.minecraft.client.gui.screens.inventory.MenuAccess (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess <T extends AbstractContainerMenu> {
}
