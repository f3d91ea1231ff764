/*
 * Shows the vault tab: usage against a cap, up to eight stored item rows, and buttons that send
 * VAULT_OPEN and VAULT_COLLECT through intents. Everything comes from the page's numbers "used",
 * "cap" and "at_bank" and from its rows. tick() refreshes which buttons are enabled, and draw()
 * colours the status lines red while usage exceeds the cap.
 */
package za.co.weldedor.neroeconomy.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;

/**
 * Vault tab: lists the stored items and offers buttons to open the vault and collect from it.
 */
final class HubVaultView extends HubTabView {

    /**
     * Kept so that tick() can enable them, and null until init() runs.
     */
    private Button open;
    private Button collect;

    HubVaultView(EconomyHubScreen screen, HubIntents intents, HubPage page) {
        super(screen, intents, page);
        listX = 8;
        listY = 42;
        listW = 240;
        rowH = 18;
        visibleRows = 8;
    }

    @Override
    void init() {
        open = screen.button(Component.translatable("gui.neroeconomy.hub.vault.open"),
                "gui.neroeconomy.hub.vault.open.tooltip", 8, 190, 84, 14,
                () -> intents.send(HubAction.VAULT_OPEN, null, 0L, 0L, ""));
        collect = screen.button(Component.translatable("gui.neroeconomy.hub.vault.collect"),
                "gui.neroeconomy.hub.vault.collect.tooltip", 96, 190, 96, 14,
                () -> intents.send(HubAction.VAULT_COLLECT, null, 0L, 0L, ""));
        pageButtons(204, 190);
    }

    @Override
    void tick() {
        if (open != null) {
            // Opening needs the page to report at_bank as 1, and collecting needs at least one
            // used slot.
            open.active = page.number("at_bank", 0) == 1L;
        }
        if (collect != null) {
            collect.active = page.number("used", 0) > 0L;
        }
    }

    private boolean over() {
        // Over cap only when used is strictly above cap, so used 10 with cap 10 is not over.
        return page.number("used", 0) > page.number("cap", 0);
    }

    @Override
    void draw(GuiGraphicsExtractor g) {
        EconomyHubScreen s = screen;
        s.text(g, Component.translatable("gui.neroeconomy.hub.vault.used",
                        page.number("used", 0), page.number("cap", 0)),
                8, 20, 240, over() ? 0xFFFF8A65 : 0xFF38E6A1);
        // Hint priority: over cap first, then at the bank versus elsewhere.
        s.text(g, Component.translatable(over()
                        ? "gui.neroeconomy.hub.vault.over_cap"
                        : page.number("at_bank", 0) == 1L
                        ? "gui.neroeconomy.hub.vault.hint"
                        : "gui.neroeconomy.hub.vault.hint_elsewhere"),
                8, 31, 240, over() ? 0xFFFF8A65 : 0xFF8DA0B4);
        if (page.rows().isEmpty()) {
            s.wrapped(g, Component.translatable("gui.neroeconomy.hub.vault.empty"),
                    10, 46, 236, 0xFF8DA0B4);
        }
        // Rows are drawn directly rather than through drawRows, at most visibleRows (8) of them,
        // each 18 high from y 42.
        for (int i = 0; i < page.rows().size() && i < visibleRows; i++) {
            HubPage.Row row = page.rows().get(i);
            int y = listY + i * rowH;
            s.icon(g, row.icon(), 10, y + 1);
            Component name = row.flag(4)
                    ? Component.translatable("gui.neroeconomy.hub.modified", s.itemName(row.icon()))
                    : s.itemName(row.icon());
            s.text(g, name, 30, y + 5, 170, 0xFFD6ECFF);
            s.textRight(g, Component.translatable("gui.neroeconomy.hub.vault.count", row.num(0)),
                    246, y + 5, 0xFF8DA0B4);
        }
        drawPageText(g, 204, 208);
    }

    @Override
    boolean click(int mx, int my) {
        return false; // nothing selectable
    }

    @Override
    Component tooltipAt(int mx, int my) {
        // The band from y 19 to 39 covers both status lines.
        if (my >= 19 && my < 40 && mx >= 8 && mx < 8 + 240) {
            return Component.translatable("gui.neroeconomy.hub.vault.used.tooltip");
        }
        HubPage.Row row = rowAt(mx, my);
        // Rows have a tooltip only when flag 4 is set, the same flag that adds the modified label
        // in draw().
        return row != null && row.flag(4)
                ? Component.translatable("gui.neroeconomy.hub.modified.tooltip") : null;
    }
}
