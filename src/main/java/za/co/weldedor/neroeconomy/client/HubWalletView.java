/*
 * Shows the hub's wallet tab in one of two modes, picked by the page header "my_data". Wallet mode
 * shows the balance, locked and claimable amounts, a pay form, a logging toggle and a paged
 * history list. Data mode lists one count per row, and each row has a tooltip. Each button sends a
 * HubAction through intents.send, and fresh state comes back as a HubPage through accept, which
 * rebuilds the screen only when the mode flips. tick sets button states and labels from the header
 * and the form fields, and the pay flow's armed state is tied to the current recipient and amount.
 */
package za.co.weldedor.neroeconomy.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.text.TimeText;

/** Wallet summary, payments and history; My Data view. */
final class HubWalletView extends HubTabView {
    /**
     * Wallet-mode widgets; the previous recipient and amount boxes are handed back to screen.box
     * on each init.
     */
    private EditBox recipient;
    private EditBox amount;
    private Button collect;
    private Button pay;
    private Button logging;

    // My Data row layout.
    private static final int DATA_TOP = 52;
    /**
     * Data rows start at y 52 and are 10 px apart; tooltipAt inverts this, so y 75 gives (75 - 52)
     * / 10 = 2, the third row.
     */
    private static final int DATA_ROW = 10;

    HubWalletView(
        EconomyHubScreen screen,
        HubIntents intents,
        HubPage page
    ) {
        super(screen, intents, page);
        // History geometry: 7 rows of 11 px starting at y 108 end at 185, which is the band
        // tooltipAt uses for the history tooltip.
        this.listX = 8;
        this.listY = 108;
        this.listW = 240;
        this.rowH = 11;
        this.visibleRows = 7;
    }

    private boolean myData() {
        // Only a header value of exactly 1 selects data mode; any other value gives the wallet
        // view.
        return header("my_data") == 1L;
    }

    @Override
    void accept(HubPage next) {
        // The mode is read before super.accept replaces the page, because myData reads the header
        // of the current page; other page updates keep the existing widgets.
        boolean was = myData();
        super.accept(next);
        if (was != myData()) {
            screen.rebuild();
        }
    }

    @Override
    void init() {
        if (myData()) {
            // Data mode has only this back button, which asks for the wallet view by sending 0 for
            // the mode.
            screen.button(Component.translatable("gui.neroeconomy.hub.data.back"), "gui.neroeconomy.hub.data.back.tooltip", 8, 204, 90, 14, () -> intents.send(HubAction.WALLET_MY_DATA, null, 0L, 0L, ""));
            return;
        }
        // Sends 1 to ask for data mode, the reverse of the back button.
        screen.button(Component.translatable("gui.neroeconomy.hub.data.open"), "gui.neroeconomy.hub.data.open.tooltip", 8, 204, 60, 14, () -> intents.send(HubAction.WALLET_MY_DATA, null, 1L, 0L, ""));
        this.collect = screen.button(Component.translatable("gui.neroeconomy.hub.wallet.collect"), "gui.neroeconomy.hub.wallet.collect.tooltip", 192, 40, 56, 14, () -> intents.send(HubAction.WALLET_COLLECT, null, 0L, 0L, ""));
        // Recipient and amount boxes share row y 68 with the pay button.
        this.recipient = screen.box(this.recipient, "gui.neroeconomy.hub.wallet.recipient", 8, 68, 110, 64);
        this.amount = screen.box(this.amount, "gui.neroeconomy.hub.wallet.amount", 122, 68, 58, 19);
        this.pay = screen.button(Component.translatable("gui.neroeconomy.hub.wallet.pay"), "gui.neroeconomy.hub.wallet.pay.tooltip", 184, 68, 64, 14, this::pay);
        pageButtons(8, 188);
        // Sends the inverse of the current opt_out header: 0 when it is 1, and 1 otherwise. The
        // label is set later in tick.
        this.logging = screen.button(Component.empty(), "gui.neroeconomy.hub.wallet.logging.tooltip", 150, 188, 98, 14, () -> intents.send(HubAction.WALLET_LOGGING, null, header("opt_out") == 1L ? 0L : 1L, 0L, ""));
    }

    private String payment() {
        // The key joins the recipient and the parsed amount, so recipient "abc" and amount 25 give
        // "abc|25"; any edit to either field changes the key.
        return value(this.recipient) + '|' + number(this.amount);
    }

    private boolean payable() {
        // A payment needs a non-empty recipient and an amount above zero; tick uses this to enable
        // the pay button.
        return !value(this.recipient).isEmpty() && number(this.amount) > 0L;
    }

    private void pay() {
        // Checked again here because the click can come even though tick gates the button.
        if (!payable()) return;
        String what = payment();
        // press gets the key at click time; the send lambda reads the fields again, passing the
        // amount as the first number and the recipient as the text.
        press(what, () -> intents.send(HubAction.WALLET_PAY, null, number(amount), 0L, value(recipient)));
    }

    @Override
    void tick() {
        // If an armed payment no longer matches the fields, it is disarmed, so editing the
        // recipient or amount after the first press cancels it.
        if (!this.armedFor.isEmpty() && !armed(payment())) disarm();
        // The null checks cover ticks that run before the wallet buttons have been created.
        if (this.collect != null) this.collect.active = header("claim") > 0L;
        if (this.pay != null) { this.pay.active = payable(); label(this.pay, "gui.neroeconomy.hub.wallet.pay", armed(payment())); }
        if (this.logging != null) this.logging.setMessage(Component.translatable(header("opt_out") == 1L ? "gui.neroeconomy.hub.wallet.logging.off" : "gui.neroeconomy.hub.wallet.logging.on"));
    }

    private void drawData(GuiGraphicsExtractor g) {
        EconomyHubScreen s = this.screen;
        s.text(g, Component.translatable("gui.neroeconomy.hub.data.title"), 8, 20, 240, EconomyHubScreen.TITLE);
        s.wrapped(g, Component.translatable("gui.neroeconomy.hub.data.intro"), 8, 31, 240, EconomyHubScreen.SUBTLE);
        // All data rows are drawn with no visible-row cap; the title is a translation key and
        // num(0) is the shown value.
        for (int index = 0; index < this.page.rows().size(); index++) {
            HubPage.Row row = this.page.rows().get(index);
            int y = DATA_TOP + index * DATA_ROW;
            s.text(g, Component.translatable(row.title()), 10, y, 196, EconomyHubScreen.TITLE);
            s.textRight(g, Component.literal(Long.toString(row.num(0))), 246, y, EconomyHubScreen.CREDIT);
        }
        s.wrapped(g, Component.translatable("gui.neroeconomy.hub.data.how"), 8, 176, 240, EconomyHubScreen.SUBTLE);
    }

    @Override
    void draw(GuiGraphicsExtractor g) {
        if (myData()) {
            drawData(g);
            return;
        }
        EconomyHubScreen s = this.screen;
        s.text(g, Component.translatable("gui.neroeconomy.hub.wallet.balance", header("balance")), 8, 20, 240, EconomyHubScreen.CREDIT);
        long locked = header("locked");
        // When some balance is locked, the line shows the locked amount and the unlock minutes in
        // the warning color; otherwise it shows an unlocked note.
        s.text(g, locked > 0L ? Component.translatable("gui.neroeconomy.hub.wallet.locked", locked, header("unlock_minutes")) : Component.translatable("gui.neroeconomy.hub.wallet.unlocked"), 8, 31, 240, locked > 0L ? EconomyHubScreen.WARNING : EconomyHubScreen.SUBTLE);
        long claim = header("claim");
        s.text(g, claim > 0L ? Component.translatable("gui.neroeconomy.hub.wallet.claim", claim) : Component.translatable("gui.neroeconomy.hub.wallet.claim_none"), 8, 44, 180, claim > 0L ? EconomyHubScreen.CREDIT : EconomyHubScreen.SUBTLE);
        s.text(g, Component.translatable("gui.neroeconomy.hub.wallet.pay_caption"), 8, 58, 240, EconomyHubScreen.SUBTLE);
        // While the current key is armed, the line repeats the amount and recipient as a
        // confirmation.
        Component confirm = armed(payment()) ? Component.translatable("gui.neroeconomy.hub.wallet.pay_confirm", number(amount), value(recipient)) : Component.translatable("gui.neroeconomy.hub.wallet.pay_hint");
        s.text(g, confirm, 8, 86, 240, armed(payment()) ? EconomyHubScreen.WARNING : EconomyHubScreen.SUBTLE);
        s.text(g, Component.translatable("gui.neroeconomy.hub.wallet.history"), 8, 98, 240, EconomyHubScreen.TITLE);
        if (this.page.rows().isEmpty()) s.text(g, Component.translatable("gui.neroeconomy.hub.wallet.history_empty"), 10, 110, 236, EconomyHubScreen.SUBTLE);
        // At most visibleRows entries are drawn; paging is left to the page buttons and
        // drawPageText.
        for (int index = 0; index < this.page.rows().size() && index < this.visibleRows; index++) {
            HubPage.Row row = this.page.rows().get(index);
            int y = listY + index * this.rowH + 1;
            // flag(1) marks incoming entries, which get the "in" key and the good color. num(0) is
            // formatted as UTC minutes and num(1) is the amount.
            boolean incoming = row.flag(1);
            s.text(g, Component.literal(TimeText.utcMinutes(row.num(0))), 10, y, EconomyHubScreen.SUBTLE);
            s.text(g, Component.translatable(row.title()), 98, y, 100, EconomyHubScreen.TITLE);
            s.textRight(g, Component.translatable(incoming ? "gui.neroeconomy.hub.wallet.in" : "gui.neroeconomy.hub.wallet.out", row.num(1)), 246, y, incoming ? EconomyHubScreen.GOOD : EconomyHubScreen.SUBTLE);
        }
        drawPageText(g, 54, 191);
        s.text(g, Component.translatable("gui.neroeconomy.hub.wallet.your_data"), 72, 208, 176, EconomyHubScreen.SUBTLE);
    }

    @Override
    Component tooltipAt(int x, int y) {
        if (myData()) {
            // y is checked against DATA_TOP because integer division truncates toward zero.
            // Without the check, y 45 would give -7 / 10 = 0 and hit row 0.
            int index = (y - DATA_TOP) / DATA_ROW;
            if (y >= DATA_TOP && x >= 8 && x < 248 && index < this.page.rows().size()) {
                // Each row's tooltip key is its title key plus ".tooltip".
                return Component.translatable(this.page.rows().get(index).title() + ".tooltip");
            }
            return null;
        }
        // Each hit box starts one pixel above the matching text line in draw, at y 20, 31, 44, 208
        // and the history band.
        if (y >= 19 && y < 29 && x >= 8 && x < 248) return Component.translatable("gui.neroeconomy.hub.wallet.balance.tooltip");
        if (y >= 30 && y < 40 && x >= 8 && x < 248) return Component.translatable("gui.neroeconomy.hub.wallet.locked.tooltip");
        if (y >= 43 && y < 53 && x >= 8 && x < 188) return Component.translatable("gui.neroeconomy.hub.wallet.claim.tooltip");
        if (y >= 207 && y < 217 && x >= 72 && x < 248) return Component.translatable("gui.neroeconomy.hub.wallet.your_data.tooltip");
        if (y >= 108 && y < 185 && x >= 8 && x < 248) return Component.translatable("gui.neroeconomy.hub.wallet.history.tooltip");
        return null;
    }

    @Override
    boolean click(int x, int y) {
        // Every click returns false from this view.
        return false;
    }
}
