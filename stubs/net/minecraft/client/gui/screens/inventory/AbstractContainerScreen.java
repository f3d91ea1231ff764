// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen <T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int titleLabelX;
    protected int titleLabelY;
    protected int leftPos;
    protected int topPos;
    protected T menu;
    protected void containerTick() { }
    protected int imageHeight;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) { return null; }
    protected Slot hoveredSlot;
    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {}
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    protected int imageWidth;
    protected Component playerInventoryTitle;
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { }
    protected AbstractContainerScreen() {}
}
