/*
 * Vault container screen. It shows the stack count against the cap and a one-line status, and it
 * shades every slot at or past the cap as locked. A back button sends VaultMenu.BACK_BUTTON to the
 * menu through the game mode. Each frame, extractContents hit-tests the mouse in panel-local
 * coordinates and sets a tooltip for the count, the status line or a locked slot.
 */
package za.co.weldedor.neroeconomy.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

import za.co.weldedor.neroeconomy.menu.VaultMenu;

/** Six-row vault container; slots beyond the cap are shaded as locked. */
public final class VaultScreen extends TexturedContainerScreen<VaultMenu> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("neroeconomy", "textures/gui/vault.png");
    private static final int PANEL_W = 176, PANEL_H = 236, RIGHT = 168;
    private static final int COUNT_Y = 6, STATUS_X = 11, STATUS_Y = 131, STATUS_W = 154, LINE_H = 9;
    /**
     * Translucent dark ARGB fill, 0xC0 alpha, drawn over locked slots so their contents stay
     * faintly visible.
     */
    private static final int LOCKED = 0xC0070A10;
    /**
     * Used for the count and status when the vault is over its cap.
     */
    private static final int WARNING = 0xFFFF8A65;

    public VaultScreen(VaultMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, TEXTURE, PANEL_W, PANEL_H);
        this.titleLabelX = 8; this.titleLabelY = 6;
        this.inventoryLabelX = 8; this.inventoryLabelY = 143;
    }

    @Override protected void init() {
        super.init();
        // The back button sits at panel x 44, y 2, next to the title row.
        addRenderableWidget(Button.builder(Component.translatable("gui.neroeconomy.hub.back"), ignored -> {
            // The back button id goes to the vault menu through the game mode, and the click is
            // ignored if none exists.
            if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, VaultMenu.BACK_BUTTON);
        }).bounds(leftPos + STATUS_X + 33, topPos + COUNT_Y - 4, 36, 12).tooltip(Tooltip.create(Component.translatable("gui.neroeconomy.hub.back.tooltip"))).build());
    }

    private Component count() { return Component.translatable("gui.neroeconomy.vault.count", menu.stackCount(), menu.cap()); }

    private Component status() {
        // Status priority: hidden stacks first, then over-cap, then empty, then the general hint.
        int hidden = menu.hidden();
        if (hidden > 0) return Component.translatable("gui.neroeconomy.vault.hidden", hidden);
        if (menu.overCap()) return Component.translatable("gui.neroeconomy.vault.over_cap");
        if (menu.stackCount() == 0) return Component.translatable("gui.neroeconomy.vault.empty");
        return Component.translatable("gui.neroeconomy.vault.hint");
    }

    /** Slots at or beyond the cap are shaded as locked. */
    @Override protected void extractForeground(GuiGraphicsExtractor g) {
        boolean over = menu.overCap();
        labelRight(g, count(), RIGHT, COUNT_Y, over ? WARNING : CREDIT);
        label(g, trim(status(), STATUS_W), STATUS_X, STATUS_Y, over ? WARNING : SUBTLE);
        // Slot index maps to column slot % COLUMNS and row slot / COLUMNS, at 18 px pitch from
        // panel (7, 17). A cap at or above SLOTS shades nothing, and a cap of 0 shades every slot.
        for (int slot = menu.cap(); slot < VaultMenu.SLOTS; slot++) {
            band(g, 7 + (slot % VaultMenu.COLUMNS) * 18, 17 + (slot / VaultMenu.COLUMNS) * 18, 18, 18, LOCKED);
        }
    }

    @Override public void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        // The tooltip is set after the full draw, from the mouse position converted to panel-local
        // coordinates.
        super.extractContents(extractor, mouseX, mouseY, partialTick);
        Component tip = tooltipAt(mouseX - leftPos, mouseY - topPos);
        if (tip != null && minecraft != null) {
            extractor.setTooltipForNextFrame(font, Tooltip.splitTooltip(minecraft, tip), mouseX, mouseY);
        }
    }

    private Component tooltipAt(int dx, int dy) {
        // The count hit box covers the right-aligned count text, from RIGHT minus its width to
        // RIGHT, and y 5 to 14.
        int countWidth = font.width(count());
        if (dx >= RIGHT - countWidth && dx < RIGHT && dy >= COUNT_Y - 1 && dy < COUNT_Y + 9) {
            return Component.translatable("gui.neroeconomy.vault.count.tooltip");
        }
        // The status hit box covers the full status width, whatever the trimmed text's length, and
        // y 130 to 139.
        if (dx >= STATUS_X && dx < STATUS_X + STATUS_W && dy >= STATUS_Y - 1 && dy < STATUS_Y + LINE_H) {
            if (menu.hidden() > 0) return Component.translatable("gui.neroeconomy.vault.hidden.tooltip");
            if (menu.overCap()) return Component.translatable("gui.neroeconomy.vault.over_cap.tooltip");
            return Component.translatable("gui.neroeconomy.vault.status.tooltip");
        }
        // floorDiv keeps positions left of or above the grid negative: dx 3 gives floorDiv(-4, 18)
        // = -1 and is rejected, whereas -4 / 18 would be 0 and count as column 0.
        int col = Math.floorDiv(dx - 7, 18);
        int row = Math.floorDiv(dy - 17, 18);
        // Only slots at or past the cap get this tooltip, and the cap is passed in for the
        // message.
        if (col >= 0 && col < VaultMenu.COLUMNS && row >= 0 && row < VaultMenu.ROWS && row * VaultMenu.COLUMNS + col >= menu.cap()) {
            return Component.translatable("gui.neroeconomy.vault.locked.tooltip", menu.cap());
        }
        return null;
    }
}
