/*
 * Lists the player's shops in a paged list of six rows and lets them set the selected shop's
 * price, open it, or toggle its map listing, each by sending a HubAction through the intents. A
 * price change goes through press under a key of the form "price|id|value". tick drops that armed
 * key whenever the selected row or typed value no longer matches it, so an armed press never
 * carries over to another shop or amount. tick also recomputes each button's active state and
 * label from the selected row's flags, and draw shows a status line that follows the same key.
 */
package za.co.weldedor.neroeconomy.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.ShopPages;

/**
 * Your shops. Setting a price needs the shop to be loaded, so that button stands
 * down when the selected row says it is not.
 */
final class HubShopView extends HubTabView {
    /**
     * Null until init runs, which is why tick and onSelect check these before use.
     */
    private EditBox price;
    private Button setPrice, open, mapListing;

    /**
     * Six rows of 20 starting at y 44 end at y 164, just above the controls at y 168.
     */
    HubShopView(EconomyHubScreen screen, HubIntents intents, HubPage page) {
        super(screen, intents, page);
        listX = 8;
        listY = 44;
        listW = 240;
        rowH = 20;
        visibleRows = 6;
    }

    @Override
    void init() {
        pageButtons(8, 168);
        price = screen.box(price, "gui.neroeconomy.hub.shop.price", 92, 168, 54, 10);
        // Starts with an empty label because tick fills it in. The action does nothing when no row
        // is selected or the typed value is not positive.
        setPrice = screen.button(Component.empty(), "gui.neroeconomy.hub.shop.set_price.tooltip", 150, 168, 98, 14, () -> {
            HubPage.Row row = selectedRow();
            long value = number(price);
            if (row == null || value <= 0) {
                return;
            }
            // This key must match the ones built in tick and draw, or the armed state will never
            // match and the confirm line will not show.
            press("price|" + row.id() + "|" + value, () -> intents.send(HubAction.SHOP_PRICE, row.id(), value, 0L, ""));
        });
        open = screen.button(Component.translatable("gui.neroeconomy.hub.shop.open"), "gui.neroeconomy.hub.shop.open.tooltip", 150, 186, 98, 14, () -> {
            HubPage.Row row = selectedRow();
            if (row != null) {
                intents.send(HubAction.SHOP_OPEN, row.id(), 0, 0, "");
            }
        });
        mapListing = screen.button(Component.empty(), "gui.neroeconomy.hub.shop.map_listing.tooltip", 8, 186, 138, 14, () -> {
            HubPage.Row row = selectedRow();
            if (row != null) {
                // FLAG_LISTED set sends 0, otherwise 1; the button label follows the same flag.
                intents.send(HubAction.SHOP_MAP_LISTING, row.id(), row.flag(ShopPages.FLAG_LISTED) ? 0L : 1L, 0L, "");
            }
        });
    }

    @Override
    protected void onSelect() {
        HubPage.Row row = selectedRow();
        // Copies the shop's current price into the box only when it is positive, so a shop with no
        // price keeps whatever was typed.
        if (row != null && price != null && row.num(4) > 0) {
            price.setValue(Long.toString(row.num(4)));
        }
    }

    @Override
    void tick() {
        HubPage.Row row = selectedRow();
        long value = number(price);
        // With no selection the key is empty, and the isEmpty check below then stops the label
        // from showing as armed.
        String what = row == null ? "" : "price|" + row.id() + "|" + value;
        // For example, after arming "price|A|50", typing 60 gives "price|A|60", which does not
        // match, so the press is disarmed.
        if (!armedFor.isEmpty() && !armed(what)) {
            disarm();
        }
        if (setPrice != null) {
            // Shops that are not loaded cannot be priced, so the button stays off even when a
            // valid value is typed.
            setPrice.active = row != null && row.flag(ShopPages.FLAG_LOADED) && value > 0;
            label(setPrice, "gui.neroeconomy.hub.shop.set_price", !what.isEmpty() && armed(what));
        }
        if (open != null) {
            // FLAG_IN_REACH is the state shown as "here".
            open.active = row != null && row.flag(ShopPages.FLAG_IN_REACH);
        }
        if (mapListing != null) {
            mapListing.active = row != null;
            mapListing.setMessage(Component.translatable(row != null && row.flag(ShopPages.FLAG_LISTED)
                    ? "gui.neroeconomy.hub.shop.map_unlist" : "gui.neroeconomy.hub.shop.map_list"));
        }
    }

    @Override
    void draw(GuiGraphicsExtractor g) {
        EconomyHubScreen s = screen;
        // A max_idle of zero or less means there is no idle limit, and the summary is then shown
        // without it.
        long idle = header("max_idle");
        s.wrapped(g, idle > 0
                ? Component.translatable("gui.neroeconomy.hub.shop.summary", header("count"), idle)
                : Component.translatable("gui.neroeconomy.hub.shop.summary_no_idle", header("count")), 8, 21, 240, 0xFF8DA0B4);

        drawRows(g, "gui.neroeconomy.hub.shop.empty", (row, top) -> {
            s.icon(g, row.icon(), 10, top + 2);
            boolean picked = row.id().equals(selected);
            boolean empty = row.flag(ShopPages.FLAG_EMPTY);
            Component right = row.num(4) > 0
                    ? Component.translatable("gui.neroeconomy.hub.market.each", row.num(4))
                    : Component.translatable("gui.neroeconomy.hub.shop.no_price");
            // The price on the right is measured first so the left-hand text gets 212 minus that
            // width and does not run into it.
            int rightWidth = s.width(right);
            s.text(g, empty
                    ? Component.translatable("gui.neroeconomy.hub.shop.no_stock")
                    : Component.translatable("gui.neroeconomy.hub.trade.items", row.num(3), s.itemName(row.icon())), 30, top + 2,
                    212 - rightWidth, picked ? 0xFFFFD166 : 0xFFD6ECFF);
            s.textRight(g, right, 246, top + 2, 0xFF38E6A1);
            // With an idle limit of 100, a shop idle for 75 gives 300 >= 300 and is highlighted,
            // while one idle for 74 is not.
            String state = row.flag(ShopPages.FLAG_IN_REACH)
                    ? "gui.neroeconomy.hub.shop.here"
                    : row.flag(ShopPages.FLAG_LOADED) ? "gui.neroeconomy.hub.shop.loaded" : "gui.neroeconomy.hub.shop.unloaded";
            // Shops idle for three quarters of the limit or more are highlighted
            s.text(g, Component.translatable("gui.neroeconomy.hub.shop.where",
                            row.num(0), row.num(1), row.num(2), Component.literal(row.arg(0)), row.num(5), Component.translatable(state)), 30,
                    top + 11, 218, idle > 0 && row.num(5) * 4L >= idle * 3L ? 0xFFFFD166 : 0xFF8DA0B4);
        });

        drawPageText(g, 54, 171);
        HubPage.Row row = selectedRow();
        long value = number(price);
        int colour = 0xFF8DA0B4;
        Component line;
        // The armed confirmation is checked before the loaded state, so a pending price change
        // takes over the line from the visit warning.
        if (row == null) {
            line = Component.translatable("gui.neroeconomy.hub.shop.pick");
        } else if (armed("price|" + row.id() + "|" + value)) {
            line = Component.translatable("gui.neroeconomy.hub.shop.confirm_price", value, row.num(4));
            colour = 0xFFFFD166;
        } else if (!row.flag(ShopPages.FLAG_LOADED)) {
            line = Component.translatable("gui.neroeconomy.hub.shop.visit");
        } else {
            line = Component.translatable("gui.neroeconomy.hub.shop.price_hint");
        }
        s.wrapped(g, line, 8, 204, 240, colour);
    }

    @Override
    Component tooltipAt(int x, int y) {
        HubPage.Row row = rowAt(x, y);
        if (row == null) {
            // Away from the rows, only the summary band between y 20 and 39 has a tooltip.
            return y >= 20 && y < 40 ? Component.translatable("gui.neroeconomy.hub.shop.summary.tooltip") : null;
        }
        return Component.translatable("gui.neroeconomy.hub.shop.row.tooltip");
    }
}
