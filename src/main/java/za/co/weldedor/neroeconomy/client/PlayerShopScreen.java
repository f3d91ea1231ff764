/*
 * Player-shop container screen where the owner changes the price and buyers buy. init builds four
 * price-step buttons and a buy button, and containerTick enables one set or the other from
 * menu.owner(). Step buttons send their id to the menu through the game mode's inventory-button
 * click. Buying sends a ShopBuyPayload with the container id, a new random UUID, the price and the
 * registry id of the item in slot 0. The foreground draws the role, balance, price and stock from
 * the menu.
 */
package za.co.weldedor.neroeconomy.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

import za.co.weldedor.neroeconomy.menu.PlayerShopMenu;
import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;
import za.co.weldedor.neroeconomy.network.ShopBuyPayload;

/**
 * Textured player-shop container screen: buy button for buyers, price steps
 * for the owner.
 */
public final class PlayerShopScreen extends TexturedContainerScreen<PlayerShopMenu> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("neroeconomy", "textures/gui/player_shop.png");
    /**
     * Panel size, plus RIGHT, the x that right-aligned labels end at.
     */
    private static final int PANEL_W = 176, PANEL_H = 214, RIGHT = 165;
    private static final int BUY_X = 36, BUY_Y = 56, BUY_W = 64, BUY_H = 18;
    /**
     * Step buttons sit in one row at y 92 and are 36 px wide; their x offsets are given per button
     * in init.
     */
    private static final int STEP_Y = 92, STEP_W = 36, STEP_H = 18;

    private final List<Button> ownerButtons = new ArrayList<>();
    private Button buyButton;

    public PlayerShopScreen(PlayerShopMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, TEXTURE, PANEL_W, PANEL_H);
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 120;
    }

    @Override protected void init() {
        super.init();
        // init can run more than once, so the old list is cleared before new buttons are added.
        this.ownerButtons.clear();
        // Left to right the ids are 4, 2, 1, 3 at x 10, 50, 90 and 130, which leaves 4 px gaps
        // between 36 px buttons.
        this.ownerButtons.add(stepButton(4, "gui.neroeconomy.shop.price_down_10", 10));
        this.ownerButtons.add(stepButton(2, "gui.neroeconomy.shop.price_down_1", 50));
        this.ownerButtons.add(stepButton(1, "gui.neroeconomy.shop.price_up_1", 90));
        this.ownerButtons.add(stepButton(3, "gui.neroeconomy.shop.price_up_10", 130));
        this.buyButton = addRenderableWidget(Button.builder(Component.translatable("gui.neroeconomy.shop.buy"), ignored -> {
            // A price of 0 or less is sent as 1. Each click gets its own random UUID, and the item
            // id is read from slot 0 at click time.
            NeroEconomyNetwork.sendToServer(new ShopBuyPayload(menu.containerId, UUID.randomUUID(), Math.max(1L, menu.price()), BuiltInRegistries.ITEM.getKey(menu.getSlot(0).getItem().getItem())));
        }).bounds(leftPos + BUY_X, topPos + BUY_Y, BUY_W, BUY_H).tooltip(Tooltip.create(Component.translatable("gui.neroeconomy.shop.buy.tooltip"))).build());
    }

    private Button stepButton(int id, String key, int dx) {
        return addRenderableWidget(Button.builder(Component.translatable(key), ignored -> {
            // The click is dropped when no game mode exists.
            if (minecraft != null && minecraft.gameMode != null)
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }).bounds(leftPos + dx, topPos + STEP_Y, STEP_W, STEP_H)
            .tooltip(Tooltip.create(Component.translatable(key + ".tooltip"))).build());
    }

    @Override protected void containerTick() {
        super.containerTick();
        boolean owner = menu.owner();
        // The owner can only use the price steps and a buyer can only use buy; the states are
        // refreshed on every container tick.
        ownerButtons.forEach(button -> button.active = owner);
        if (buyButton != null) buyButton.active = !owner;
    }

    @Override protected void extractForeground(GuiGraphicsExtractor g) {
        boolean owner = menu.owner();
        labelRight(g, Component.translatable(owner ? "gui.neroeconomy.shop.role.owner" : "gui.neroeconomy.shop.role.buyer"), RIGHT + 1, 6, SUBTLE);
        label(g, Component.translatable("gui.neroeconomy.shop.section.buyer"), 11, 19, SUBTLE);
        labelRight(g, Component.translatable("gui.neroeconomy.wallet", menu.balance()), RIGHT, 19, CREDIT);
        // The price line is trimmed to 129 px and sits 24 px above the buy button, at y 32; stock
        // follows at y 44.
        label(g, trim(Component.translatable("gui.neroeconomy.shop.price", menu.price()), 129), BUY_X, BUY_Y - 24, TITLE);
        label(g, Component.translatable("gui.neroeconomy.shop.stock", menu.stock()), BUY_X, BUY_Y - 12, SUBTLE);
        // The owner heading sits 11 px above the step row, at y 81.
        label(g, Component.translatable("gui.neroeconomy.shop.section.owner"), 11, STEP_Y - 11, SUBTLE);
    }
}
