/*
 * Drives the Market tab: it builds a debounced search box, three mode buttons and a mode-dependent
 * input row, then turns what is typed into quote and confirm requests sent through intents. Each
 * action's current inputs are serialised by inputs() into a string; quote() stores that string in
 * quotedFor and marks the quote pending, and accept() clears the pending flag when the next page
 * arrives. A quote renders and enables Confirm only while the page's quoted action and quotedFor
 * both match the current mode and inputs. tick() sends searches after a pause, drops the arm when
 * inputs change and refreshes both buttons, while draw() shows either vault counts or listings
 * with seller and unit price.
 */
package za.co.weldedor.neroeconomy.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;

/**
 * The Market tab: listings with their seller and price. Three modes share
 * the panel: BUY a listing, SELL from hand or from the vault, and WANT to
 * post a buy order for an item.
 */
final class HubMarketView extends HubTabView {
    /**
     * Every change to the search text resets the countdown to 8, and tick() sends only when it
     * runs out, so a search goes out after 8 ticks without typing rather than on each keystroke.
     */
    private static final int SEARCH_DELAY_TICKS = 8;

    private enum Mode {
        BUY,
        SELL,
        WANT
    }

    private Mode mode = Mode.BUY;
    /**
     * Used only in SELL mode: true sells a selected vault row, false sells what is in hand, and it
     * also picks which list the server is asked to show (1 for the vault, 0 for the market).
     */
    private boolean fromVault;
    private EditBox search;
    private EditBox quantity;
    private EditBox price;
    private EditBox item;
    private Button quoteButton;
    private Button confirmButton;
    /**
     * Last search text actually sent; a countdown that ends on the same text sends nothing.
     */
    private String sentSearch = "";
    /**
     * -1 means idle; tick() only counts down while the value is positive.
     */
    private int searchDelay = -1;
    /**
     * The inputs() string at the moment of the last quote request, emptied once a confirm has been
     * sent.
     */
    private String quotedFor = "";
    /**
     * True from quote() until the next page arrives, so an older quote on the page cannot show as
     * the answer to the new request.
     */
    private boolean quotePending = false;

    /**
     * List geometry: 5 rows of 20 px starting at y 38 fill y 38 to 138, just above the page
     * buttons at y 140.
     */
    HubMarketView(EconomyHubScreen screen, HubIntents intents, HubPage page) {
        super(screen, intents, page);
        this.listX = 8;
        this.listY = 38;
        this.listW = 240;
        this.rowH = 20;
        this.visibleRows = 5;
    }

    private boolean vaultList() {
        return page.number("mode", 0L) == HubAction.MarketMode.VAULT.ordinal();
    }

    @Override
    void init() {
        search = screen.box(search, "gui.neroeconomy.hub.market.search", 8, 20, 118, 64);
        search.setResponder(t -> this.searchDelay = SEARCH_DELAY_TICKS);
        modeButton(Mode.BUY, "gui.neroeconomy.hub.market.mode.buy", 130);
        modeButton(Mode.SELL, "gui.neroeconomy.hub.market.mode.sell", 170);
        modeButton(Mode.WANT, "gui.neroeconomy.hub.market.mode.want", 210);
        pageButtons(8, 140);

        // The input row below the list depends on the mode.
        switch (mode) {
            case BUY:
                quantity = screen.box(quantity, "gui.neroeconomy.hub.market.quantity", 8, 158, 48, 4);
                break;
            case SELL:
                // Flipping the source clears the selection, because row ids come from the other
                // list, then asks the server to switch lists and rebuilds so the label shows the
                // new source.
                screen.button(Component.translatable(fromVault
                                ? "gui.neroeconomy.hub.market.from_vault"
                                : "gui.neroeconomy.hub.market.from_hand"),
                        "gui.neroeconomy.hub.market.source.tooltip", 8, 158, 72, 14, () -> {
                            fromVault = !fromVault;
                            selected = null;
                            intents.send(HubAction.MARKET_MODE, null, fromVault ? 1 : 0, 0, "");
                            screen.rebuild();
                        });
                quantity = screen.box(quantity, "gui.neroeconomy.hub.market.quantity", 84, 158, 48, 4);
                price = screen.box(price, "gui.neroeconomy.hub.market.price", 136, 158, 60, 13);
                break;
            default:
                item = screen.box(item, "gui.neroeconomy.hub.market.item", 8, 158, 120, 200);
                quantity = screen.box(quantity, "gui.neroeconomy.hub.market.quantity", 132, 158, 48, 4);
                price = screen.box(price, "gui.neroeconomy.hub.market.price", 184, 158, 64, 13);
                break;
        }

        quoteButton = screen.button(Component.translatable("gui.neroeconomy.hub.market.quote"),
                "gui.neroeconomy.hub.market.quote.tooltip", 8, 174, 60, 14, this::quote);
        confirmButton = screen.button(Component.empty(), confirmTooltip(),
                72, 174, 76, 14, this::confirm);
    }

    /**
     * Only SELL with the vault source needs the vault list; every other mode needs the market
     * list, and MARKET_MODE is sent only when the list shown differs from that. The button of the
     * active mode is disabled.
     */
    private void modeButton(Mode target, String key, int x) {
        Button button = screen.button(Component.translatable(key), key + ".tooltip", x, 20, 38, 14, () -> {
            boolean wantsVault = target == Mode.SELL && fromVault;
            if (wantsVault != vaultList()) {
                intents.send(HubAction.MARKET_MODE, null, wantsVault ? 1 : 0, 0, "");
            }
            mode = target;
            selected = null;
            disarm();
            screen.rebuild();
        });
        button.active = mode != target;
    }

    private String confirmKey() {
        return switch (mode) {
            case BUY -> "gui.neroeconomy.hub.market.buy";
            case SELL -> "gui.neroeconomy.hub.market.sell";
            default -> "gui.neroeconomy.hub.market.place";
        };
    }

    private String confirmTooltip() {
        return confirmKey() + ".tooltip";
    }

    /* ---- Quotes ----------------------------------------------------------
     * Every action is quote-then-confirm: the server prices the exact inputs
     * and the panel shows the outcome before anything is done. The two-click
     * arm then protects a price you have SEEN — and any input typed after the
     * quote voids both the quote and the arm. */

    private String inputs() {
        // Example: BUY with row id abc selected and quantity 3 gives "B|abc|3". Changing the
        // selection, quantity, price or item changes the string, which is what voids a quote and
        // an arm.
        return switch (mode) {
            case BUY ->
                    "B|" + selected + "|" + number(quantity);
            case SELL ->
                    "S|" + (fromVault ? selected : "hand") + "|" + number(quantity) + "|" + number(price);
            default ->
                    "W|" + value(item) + "|" + number(quantity) + "|" + number(price);
        };
    }

    private HubAction quoteAction() {
        return switch (mode) {
            case BUY -> HubAction.MARKET_QUOTE;
            case SELL -> HubAction.MARKET_SELL_QUOTE;
            default -> HubAction.MARKET_BID_QUOTE;
        };
    }

    /** Enough must be TYPED before a quote even goes out. Selling from hand
     *  needs no selection. */
    private boolean inputsComplete() {
        return switch (mode) {
            // A vault row may still be selected while the vault list shows, so buying also
            // requires the market list.
            case BUY -> selectedRow() != null && !vaultList() && number(quantity) > 0;
            // && binds tighter than ||: selling from hand needs no row, while selling from the
            // vault needs a selected row with the vault list showing; both need positive quantity
            // and price.
            case SELL -> (!fromVault || selectedRow() != null && vaultList())
                    && number(quantity) > 0 && number(price) > 0;
            default -> !value(item).isEmpty() && number(quantity) > 0 && number(price) > 0;
        };
    }

    /** Is the shown quote for THESE inputs and THIS action? An answer for
     *  other inputs — or left over from another mode — must not render here,
     *  offer a Confirm, or let stale numbers reach the arm. */
    private boolean quoteShown() {
        // The page must hold a quote message, it must have been asked for these exact inputs, no
        // newer request may be outstanding, and the server's q_action must be this mode's quote
        // action.
        return !page.key("quote").isEmpty()
                && quotedFor.equals(inputs())
                && !quotePending
                && page.number("q_action", -1) == quoteAction().ordinal();
    }

    private boolean quoteOk() {
        // q_ok of 1 marks a quote the server accepted; a shown quote without it is drawn in the
        // BAD colour and keeps Confirm disabled.
        return quoteShown() && page.number("q_ok", 0) == 1;
    }

    private void quote() {
        if (!inputsComplete()) {
            return;
        }
        // Recording the inputs and setting pending before sending means any quote still on the
        // page stops rendering at once; the arm is dropped because it protected the previous
        // price.
        quotedFor = inputs();
        quotePending = true;
        disarm();
        switch (mode) {
            case BUY -> intents.send(HubAction.MARKET_QUOTE, selected, number(quantity), 0, "");
            case SELL ->
                    intents.send(HubAction.MARKET_SELL_QUOTE, fromVault ? selected : null, number(quantity), number(price), "");
            default ->
                    intents.send(HubAction.MARKET_BID_QUOTE, null, number(quantity), number(price), value(item));
        }
    }

    private void confirm() {
        if (!quoteOk()) {
            return;
        }
        // Captured before press so the arm is tied to the inputs as they were when Confirm was
        // first pressed.
        String what = inputs();
        press(what, () -> {
            switch (mode) {
                case BUY ->
                        intents.send(HubAction.MARKET_BUY, selected, number(quantity), page.number("q_unit", 0), "");
                case SELL ->
                        intents.send(HubAction.MARKET_SELL, fromVault ? selected : null, number(quantity), number(price), "");
                default ->
                        intents.send(HubAction.MARKET_BID, null, number(quantity), number(price), value(item));
            }
            // The answer was spent: only a FRESH quote may confirm again.
            quotedFor = "";
        });
    }

    @Override
    void accept(HubPage next) {
        super.accept(next);
        // Until the server answers, the page still holds the quote for earlier inputs.
        quotePending = false;
    }

    @Override
    protected void onSelect() {
        // In WANT mode, picking a row fills the item box with that row's item.
        HubPage.Row row = selectedRow();
        // item is null until WANT mode has been initialised, hence the check; the row's icon
        // string is what fills the box.
        if (mode == Mode.WANT && row != null && item != null) {
            item.setValue(row.icon());
        }
    }

    @Override
    void tick() {
        // Example: after typing, searchDelay is 8; seven ticks bring it to 1, the eighth reaches 0
        // and sends, and it then stays 0 so nothing repeats until the text changes again.
        if (searchDelay > 0 && --searchDelay == 0) {
            String typed = value(search);
            if (!typed.equals(sentSearch)) {
                sentSearch = typed;
                selected = null;
                intents.send(HubAction.MARKET_SEARCH, null, 0, 0, typed);
            }
        }
        // An arm taken for other inputs is dropped as soon as any input differs.
        if (!armedFor.isEmpty() && !armed(inputs())) {
            disarm();
        }
        if (quoteButton != null) {
            // Button states are recomputed every tick, as inputs and page contents can change
            // between frames.
            quoteButton.active = inputsComplete();
        }
        if (confirmButton != null) {
            confirmButton.active = quoteOk();
            label(confirmButton, confirmKey(), armed(inputs()));
        }
    }

    private Component quoteLine() {
        // The quote message receives, in order, total, quantity, unit, fee, net and listing
        // numbers from the page.
        return Component.translatable(page.key("quote"),
                page.number("q_total", 0), page.number("q_qty", 0), page.number("q_unit", 0),
                page.number("q_fee", 0), page.number("q_net", 0), page.number("q_listing", 0));
    }

    private Component hint() {
        HubPage.Row row = selectedRow();
        return switch (mode) {
            // flag(1) selects the own-listing variants, here and in the row text.
            case BUY -> row == null
                    ? Component.translatable("gui.neroeconomy.hub.market.hint.buy_pick")
                    : row.flag(1) ? Component.translatable("gui.neroeconomy.hub.market.hint.own")
                    : Component.translatable("gui.neroeconomy.hub.market.hint.buy_quote");
            case SELL -> fromVault && row == null
                    ? Component.translatable("gui.neroeconomy.hub.market.hint.sell_pick")
                    : Component.translatable("gui.neroeconomy.hub.market.hint.sell_quote");
            default -> Component.translatable("gui.neroeconomy.hub.market.hint.want");
        };
    }

    private Component detail() {
        HubPage.Row row = selectedRow();
        return switch (mode) {
            // Only rows with flag(2) carry the commodity figures in num(2) to num(5); the first
            // two are shown as prices.
            case BUY -> row == null || !row.flag(2) ? Component.empty() : Component.translatable(
                    "gui.neroeconomy.hub.market.commodity",
                    price(row.num(2)), price(row.num(3)), row.num(4), row.num(5));
            case SELL -> !fromVault
                    ? Component.translatable("gui.neroeconomy.hub.market.selling_hand")
                    : row == null ? Component.empty()
                    : Component.translatable("gui.neroeconomy.hub.market.selling_vault",
                    row.num(0), screen.itemName(row.icon()));
            default -> {
                String itemId = value(item);
                if (itemId.isEmpty()) {
                    yield Component.empty();
                }
                Identifier id = Identifier.tryParse(itemId);
                // tryParse yields null for malformed text and the registry lookup is empty for
                // unknown ids; air is treated as unknown too.
                Item resolved = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                yield resolved == null || resolved == Items.AIR
                        ? Component.translatable("gui.neroeconomy.hub.market.item_unknown")
                        : Component.translatable("gui.neroeconomy.hub.market.item_ok",
                        screen.itemName(itemId));
            }
        };
    }

    /**
     * Zero or negative amounts show the "none" text rather than a credit value.
     */
    private static Component price(long amount) {
        return amount > 0 ? Component.translatable("gui.neroeconomy.hub.credits", amount)
                : Component.translatable("gui.neroeconomy.hub.none");
    }

    private Component confirmLine() {
        // Only drawn while armed with an accepted quote, so these numbers are the ones the second
        // click acts on.
        long total = page.number("q_total", 0);
        long qty = page.number("q_qty", 0);
        return switch (mode) {
            case BUY -> Component.translatable("gui.neroeconomy.hub.market.confirm.buy",
                    total, qty,
                    page.number("q_vault", 0) == 1
                            ? Component.translatable("gui.neroeconomy.hub.market.to_vault")
                            : Component.translatable("gui.neroeconomy.hub.market.to_inventory"));
            case SELL -> Component.translatable("gui.neroeconomy.hub.market.confirm.sell",
                    qty, page.number("q_unit", 0), page.number("q_listing", 0), page.number("q_net", 0));
            default -> Component.translatable("gui.neroeconomy.hub.market.confirm.want",
                    page.number("q_net", 0), page.number("q_listing", 0), qty);
        };
    }

    @Override
    void draw(GuiGraphicsExtractor g) {
        var s = screen;
        drawSelection(g);
        boolean vaultList = vaultList();

        if (page.rows().isEmpty()) {
            s.wrapped(g, Component.translatable(vaultList
                            ? "gui.neroeconomy.hub.market.vault_empty"
                            : "gui.neroeconomy.hub.market.empty"),
                    10, 44, listW - 4, EconomyHubScreen.SUBTLE);
        }

        // At most visibleRows rows are drawn, even if the page holds more.
        for (int i = 0; i < page.rows().size() && i < visibleRows; i++) {
            HubPage.Row row = page.rows().get(i);
            int y = listY + i * rowH;
            boolean picked = row.id().equals(selected);
            s.icon(g, row.icon(), 10, y + 2);
            Component name = row.flag(4)
                    ? Component.translatable("gui.neroeconomy.hub.modified", s.itemName(row.icon()))
                    : s.itemName(row.icon());

            if (vaultList) {
                // In the vault list num(0) is the stored count, drawn right-aligned.
                s.text(g, name, 30, y + 6, listW - 80, picked ? EconomyHubScreen.SELECTED : EconomyHubScreen.TITLE);
                s.textRight(g, Component.translatable("gui.neroeconomy.hub.vault.count", row.num(0)),
                        listX + listW - 2, y + 6, EconomyHubScreen.SUBTLE);
            } else {
                /* Right column right-aligned; name truncates FIRST to the
                 * width that is actually left. */
                Component unit = Component.translatable("gui.neroeconomy.hub.market.each", row.num(0));
                // The name's width is what is left of the row: with listX 8 and listW 240, a 40 px
                // unit label leaves 248 - 36 - 40 = 172 px.
                int unitWidth = s.width(unit);
                s.text(g, name, 30, y + 2, listX + listW - 36 - unitWidth,
                        picked ? EconomyHubScreen.SELECTED : EconomyHubScreen.TITLE);
                s.textRight(g, unit, listX + listW - 2, y + 2, EconomyHubScreen.CREDIT);
                s.text(g, Component.translatable(
                                row.flag(1) ? "gui.neroeconomy.hub.market.row_own"
                                        : "gui.neroeconomy.hub.market.row",
                                EconomyHubScreen.arg(row.title()), row.num(1)),
                        30, y + 11, listW - 26, EconomyHubScreen.SUBTLE);
            }
        }
        drawPageText(g, 54, 143);

        if (mode == Mode.BUY) {
            s.text(g, Component.translatable("gui.neroeconomy.hub.market.quantity"), 60, 161, EconomyHubScreen.SUBTLE);
        }

        boolean shown = quoteShown();
        // Shows the quote when it matches the inputs, coloured by whether it was accepted, and
        // otherwise a hint for the next step.
        s.text(g, shown ? quoteLine() : hint(), 8, 192, listW,
                shown ? (quoteOk() ? EconomyHubScreen.CREDIT : EconomyHubScreen.BAD)
                        : EconomyHubScreen.SUBTLE);
        s.text(g, detail(), 8, 202, listW, EconomyHubScreen.SUBTLE);

        // The warning line appears only after the first Confirm click on an accepted quote for
        // these inputs.
        if (armed(inputs()) && quoteOk()) {
            s.text(g, confirmLine(), 8, 212, listW, EconomyHubScreen.WARNING);
        }
    }

    @Override
    Component tooltipAt(int x, int y) {
        // Null means no tooltip when the pointer is not over a row.
        HubPage.Row row = rowAt(x, y);
        if (row == null) {
            return null;
        }
        if (vaultList()) {
            return row.flag(4)
                    ? Component.translatable("gui.neroeconomy.hub.modified.tooltip")
                    : Component.translatable("gui.neroeconomy.hub.market.vault_row.tooltip");
        }
        Component base = Component.translatable("gui.neroeconomy.hub.market.row.tooltip",
                EconomyHubScreen.arg(row.title()), row.num(0), row.num(1));
        // Commodity rows wrap the basic tooltip and add the same four figures the BUY detail line
        // shows.
        if (!row.flag(2)) {
            return base;
        }
        return Component.translatable("gui.neroeconomy.hub.market.row.tooltip_commodity",
                base, price(row.num(2)), price(row.num(3)), row.num(4), row.num(5));
    }
}
