// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: the screen of a menu. It
// draws the slots' items, the widgets and the labels, shows the hovered slot's tooltip, sends slot clicks
// through the game mode, and closes the menu with Escape or the inventory key.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth;
    protected int imageHeight;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
        // The game's own English for container.inventory, which the mod's lang file does not carry.
        this.playerInventoryTitle = Component.literal("Inventory");
    }

    @Override
    public T getMenu() { return menu; }

    /** Where the panel starts on the screen (slots are placed relative to it). */
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void tick() {
        if (minecraft.player != null && minecraft.player.isAlive()) {
            containerTick();
        } else if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
    }

    protected void containerTick() { }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            graphics.setTooltipForNextFrame(font, getTooltipFromContainerItem(hoveredSlot.getItem()).stream()
                    .flatMap(line -> font.split(line, Integer.MAX_VALUE).stream()).toList(), mouseX, mouseY);
        }
    }

    /** The widgets, then the slots' items, then the labels (drawn relative to the panel). */
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = slotAt(mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                graphics.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
            }
        }
        graphics.translate(leftPos, topPos);
        extractLabels(graphics, mouseX - leftPos, mouseY - topPos);
        graphics.translate(-leftPos, -topPos);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return List.of(stack.getItemName());
    }

    /** The active slot whose 16 px square (plus a 1 px rim) holds the point, or null. */
    public Slot slotAt(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos - slot.x;
            double y = mouseY - topPos - slot.y;
            if (slot.isActive() && x >= -1 && x < 17 && y >= -1 && y < 17) {
                return slot;
            }
        }
        return null;
    }

    /** Widgets first; then a slot under the mouse is clicked (shift: quick move); outside the panel the carried stack drops. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        int button = event.button();
        Slot slot = slotAt(event.x(), event.y());
        if (slot != null) {
            boolean shift = (event.buttonInfo().modifiers() & 1) != 0;
            slotClicked(slot, slot.index, button, shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
            return true;
        }
        boolean outside = event.x() < leftPos || event.y() < topPos
                || event.x() >= leftPos + imageWidth || event.y() >= topPos + imageHeight;
        if (outside && !menu.getCarried().isEmpty()) {
            slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, button, ContainerInput.PICKUP);
            return true;
        }
        return false;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, input, minecraft.player);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }
}
