/*
 * Draws and drives the trade tab of the hub screen across four views, picked by the page header
 * "view": inbox, outbox, a send form and a list of nearby players. Each view gets its own row
 * geometry in layout() and its own buttons in init(), and accept() rebuilds the screen when a new
 * page switches the view. Clicks become HubAction requests through intents.send. Accept, decline,
 * cancel and send go through press() under a key made of the action and its target, and tick()
 * drops that armed key once the selection or form stops matching it. The direct view keeps its own
 * list of names, scanned from the client level, instead of page rows.
 */
package za.co.weldedor.neroeconomy.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import za.co.weldedor.neroeconomy.exchange.PriceText;
import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.OfferForm;
import za.co.weldedor.neroeconomy.hub.TradePages;

/**
 * Trade tab: an inbox and outbox of direct offers, a form for sending one, and a list of nearby
 * players to send a trade request to.
 */
final class HubTradeView extends HubTabView {

    /**
     * Where offered items come from in the send form. It is cycled by the source button and
     * decides whether vault rows are listed, clickable and sent with the offer.
     */
    private OfferForm.Source source = OfferForm.Source.HAND;
    /**
     * Created by init() only in the send view. form() reads them, and tick() and drawSend() call
     * form() only while that view's button or drawing is active.
     */
    private EditBox recipient;
    private EditBox giveCount;
    private EditBox giveCredits;
    private EditBox askItem;
    private EditBox askCount;
    private EditBox askCredits;
    private Button sendButton;
    private Button acceptButton;
    private Button declineButton;
    private Button cancelButton;
    private Button askButton;

    /**
     * Every view shares the 240-wide list at x 8, and layout() fills in the rest from the page's
     * current view.
     */
    HubTradeView(EconomyHubScreen screen, HubIntents intents, HubPage page) {
        super(screen, intents, page);
        listX = 8;
        listW = 240;
        layout();
    }

    /**
     * The view comes from the page header as an ordinal, so it changes only when a new page
     * arrives through accept().
     */
    private HubAction.TradeView view() {
        return HubAction.TradeView.byOrdinal(header("view"));
    }

    @Override
    void accept(HubPage page) {
        // Captured before the base class takes the new page, so a switch can be detected.
        HubAction.TradeView was = view();
        super.accept(page);
        // A view change makes the row selection and any armed confirm meaningless, and needs a new
        // row geometry and new buttons. A page for the same view just replaces the data.
        if (was != view()) {
            selected = null;
            disarm();
            layout();
            screen.rebuild();
        }
    }

    /**
     * Offer rows are 20 high to fit two text lines, and vault rows in the send view are 14. The
     * direct view shows no page rows, because its names come from the nearby list.
     */
    private void layout() {
        listY = 52;
        switch (view()) {
            case INBOX, OUTBOX -> {
                rowH = 20;
                visibleRows = 6;
            }
            case SEND -> {
                rowH = 14;
                visibleRows = 6;
            }
            default -> visibleRows = 0;
        }
    }

    /**
     * The label gets the header "incoming" as its format argument, and the tab for the current
     * view is disabled. A click asks for the view by ordinal rather than switching locally, so the
     * switch happens when the answering page arrives.
     */
    private void tab(HubAction.TradeView view, String key, int x, int w) {
        Button tab = screen.button(
                Component.translatable(key, header("incoming")),
                key + ".tooltip", x, 20, w, 14,
                () -> intents.send(HubAction.TRADE_VIEW, null, view.ordinal(), 0L, ""));
        tab.active = view() != view;
    }

    @Override
    void init() {
        layout();
        tab(HubAction.TradeView.INBOX, "gui.neroeconomy.hub.trade.inbox", 8, 52);
        tab(HubAction.TradeView.OUTBOX, "gui.neroeconomy.hub.trade.outbox", 62, 44);
        tab(HubAction.TradeView.SEND, "gui.neroeconomy.hub.trade.send_tab", 108, 64);
        tab(HubAction.TradeView.DIRECT, "gui.neroeconomy.hub.trade.direct", 174, 74);
        boolean muted = header("muted") == 1L;
        // The click reads "muted" again instead of using the local flag, so it toggles against the
        // newest page even when no rebuild has happened since.
        screen.button(
                Component.translatable(muted
                                ? "gui.neroeconomy.hub.trade.unmute"
                                : "gui.neroeconomy.hub.trade.mute"),
                "gui.neroeconomy.hub.trade.mute.tooltip", 188, 35, 60, 12,
                () -> intents.send(HubAction.OFFER_MUTE, null,
                        header("muted") == 1L ? 0L : 1L, 0L, ""));

        // Reset so that tick() never touches buttons left over from a previous view after a
        // rebuild.
        sendButton = null;
        acceptButton = null;
        declineButton = null;
        cancelButton = null;
        askButton = null;
        switch (view()) {
            case INBOX -> {
                pageButtons(8, 176);
                acceptButton = screen.button(Component.empty(), "gui.neroeconomy.hub.trade.accept.tooltip",
                        150, 176, 48, 14, () -> answer(true));
                declineButton = screen.button(Component.empty(), "gui.neroeconomy.hub.trade.decline.tooltip",
                        200, 176, 48, 14, () -> answer(false));
            }
            case OUTBOX -> {
                pageButtons(8, 176);
                cancelButton = screen.button(Component.empty(), "gui.neroeconomy.hub.trade.cancel.tooltip",
                        150, 176, 98, 14, () -> {
                            // The row is looked up at click time. The press key carries its id, so
                            // an armed cancel never carries over to another row.
                            HubPage.Row row = selectedRow();
                            if (row != null) {
                                press("cancel|" + row.id(),
                                        () -> intents.send(HubAction.OFFER_CANCEL, row.id(), 0L, 0L, ""));
                            }
                        });
            }
            case SEND -> {
                pageButtons(8, 140);
                screen.button(
                        Component.translatable("gui.neroeconomy.hub.trade.source."
                                + source.name().toLowerCase(Locale.ROOT)),
                        "gui.neroeconomy.hub.trade.source.tooltip", 150, 140, 98, 14, () -> {
                            // Cycles sources by ordinal, wrapping from the last back to the first.
                            OfferForm.Source[] all = OfferForm.Source.values();
                            source = all[(source.ordinal() + 1) % all.length];
                            // Only the vault source uses the selection, as a vault row. Other
                            // sources drop it so that no stale row id is sent.
                            if (source != OfferForm.Source.VAULT) {
                                selected = null;
                            }
                            // Any armed send key held the old source, so it is dropped. The
                            // rebuild relabels this button and re-enables or disables giveCount.
                            disarm();
                            screen.rebuild();
                        });
                recipient = screen.box(recipient, "gui.neroeconomy.hub.trade.recipient", 8, 158, 70, 64);
                giveCount = screen.box(giveCount, "gui.neroeconomy.hub.trade.give_count", 82, 158, 36, 4);
                // form() ignores the item count for the credits-only source, so the box is
                // disabled there.
                giveCount.active = source != OfferForm.Source.NONE;
                giveCredits = screen.box(giveCredits, "gui.neroeconomy.hub.trade.give_credits", 122, 158, 62, 13);

                askItem = screen.box(askItem, "gui.neroeconomy.hub.trade.ask_item", 8, 176, 110, 128);
                askCount = screen.box(askCount, "gui.neroeconomy.hub.trade.ask_count", 122, 176, 40, 4);
                askCredits = screen.box(askCredits, "gui.neroeconomy.hub.trade.ask_credits", 166, 176, 82, 13);

                // Its label is filled in by tick() according to whether the current send key is
                // armed.
                sendButton = screen.button(Component.empty(), "gui.neroeconomy.hub.trade.send.tooltip",
                        8, 194, 80, 14, this::send);
            }
            default -> {
                askButton = screen.button(Component.translatable("gui.neroeconomy.hub.trade.ask"),
                        "gui.neroeconomy.hub.trade.ask.tooltip", 8, 176, 100, 14, () -> {
                            // Nothing is sent until a nearby name is picked, and tick() keeps the
                            // button disabled until then.
                            if (!nearbyPicked.isEmpty()) {
                                intents.send(HubAction.TRADE_REQUEST, null, 0L, 0L, nearbyPicked);
                            }
                        });
            }
        }
    }

    /**
     * Routes through press() with a key naming the action and the row id, which tick() and
     * drawOffers() check with armed(). With no selection it does nothing.
     */
    private void answer(boolean yes) {
        HubPage.Row row = selectedRow();
        if (row == null) {
            return;
        }
        if (yes) {
            press("accept|" + row.id(),
                    () -> intents.send(HubAction.OFFER_ACCEPT, row.id(), 0L, 0L, ""));
        } else {
            press("decline|" + row.id(),
                    () -> intents.send(HubAction.OFFER_DECLINE, row.id(), 0L, 0L, ""));
        }
    }

    /** Assembles the form fields into one line and parses it as an offer. */
    private OfferForm form() {
        // The credits-only source always offers zero items, whatever is typed in the disabled box.
        long giveItems = source == OfferForm.Source.NONE ? 0L : count(giveCount);
        // Fields are joined by ';' as recipient, source initial, give count, give credits, ask
        // item, ask count and ask credits. For example, Bob, hand, 3 items and nothing else gives
        // "Bob;H;3;0;;0;0". An invalid count goes in as -1, and OfferForm.parse judges it.
        String line = value(recipient) + ";" + source.name().charAt(0) + ";" + giveItems + ";"
                + count(giveCredits) + ";" + value(askItem) + ";" + count(askCount) + ";"
                + count(askCredits);
        OfferForm form = OfferForm.parse(line);
        if (form == null) {
            return null;
        }
        if (form.source() == OfferForm.Source.VAULT && selectedRow() == null) {
            return null; // a vault offer needs a picked vault row
        }
        return form;
    }

    /** Count fields are deliberately strict: "abc" is invalid, not zero — typos must not become
        requests for nothing. Empty (untouched) means zero. */
    private static long count(EditBox box) {
        String text = value(box);
        if (text.isEmpty()) {
            return 0L;
        }
        // Traced: "12" gives 12, "-5" and "abc" give -1, and a number too big for a long throws
        // and also gives -1.
        try {
            long n = Long.parseLong(text);
            return n < 0 ? -1L : n;
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }

    private void send() {
        // The form is rebuilt from the boxes at click time, so invalid input sends nothing.
        OfferForm form = form();
        if (form == null) {
            return;
        }
        // The key holds the encoded form and the selected row, so editing any field or picking
        // another row makes tick() drop an armed send. The vault row is read again when the action
        // runs, and only a vault offer carries a row id.
        press("send|" + form.encode() + "|" + selected, () -> {
            HubPage.Row row = form.source() == OfferForm.Source.VAULT ? selectedRow() : null;
            intents.send(HubAction.OFFER_SEND, row == null ? null : row.id(), 0L, 0L, form.encode());
        });
    }

    @Override
    boolean click(int mx, int my) {
        if (view() == HubAction.TradeView.DIRECT) {
            // Direct targets are names, not pages' rows — pick from our own tick-refreshed list.
            int index = (my - NEARBY_TOP) / NEARBY_ROW;
            // The my check is needed because integer division truncates toward zero: my 45 gives
            // (45-52)/14 = 0, which would otherwise hit the first name. For my 80, the index is
            // 28/14 = 2.
            if (mx >= 8 && mx < 8 + 240 && my >= NEARBY_TOP && index < nearby.size()) {
                String name = nearby.get(index);
                // Clicking the picked name again clears the pick.
                nearbyPicked = name.equals(nearbyPicked) ? "" : name;
                return true;
            }
            return false;
        }
        if (view() == HubAction.TradeView.SEND && source != OfferForm.Source.VAULT) {
            return false; // only the vault source has rows to pick
        }
        return super.click(mx, my);
    }

    // --- Direct: only players this client can see ---

    private static final int NEARBY_ROWS = 8;
    /**
     * Names shown in the direct view, at most NEARBY_ROWS of them, nearest first when scanned from
     * the level.
     */
    private final List<String> nearby = new ArrayList<>();
    /** Picked nearby name, kept apart from the row selection. */
    private String nearbyPicked = "";
    /**
     * Ticks left until the next refresh. At zero or below, the next direct-view tick refreshes.
     */
    private int nearbyRefresh;
    /**
     * When set, this replaces the level scan as the source of names.
     */
    private List<String> sampleNearby;
    private static final int NEARBY_TOP = 52;
    private static final int NEARBY_ROW = 14;

    /** Test/demo seam: pin the "visible" list instead of scanning a real level. */
    void sampleNearby(List<String> names) {
        // List.copyOf takes an unmodifiable copy, so later changes to the caller's list are not
        // seen.
        this.sampleNearby = List.copyOf(names);
        nearbyRefresh = 0; // refresh on the next tick
    }

    private void refreshNearby() {
        nearby.clear();
        if (sampleNearby != null) {
            for (String name : sampleNearby) {
                if (nearby.size() >= NEARBY_ROWS) {
                    break;
                }
                nearby.add(name);
            }
        } else {
            Minecraft mc = Minecraft.getInstance();
            Player self = mc.player;
            // Without a player or level the list stays empty, and the pick is kept because the
            // check at the end is skipped.
            if (self == null || mc.level == null) {
                return;
            }
            double range = header("range");
            List<Player> found = new ArrayList<>();
            for (Player player : mc.level.players()) {
                // Distances are compared squared to avoid square roots. A range of 16 admits
                // players up to 256 in squared distance.
                if (player != self && !player.isSpectator()
                        && player.distanceToSqr(self) <= range * range) {
                    found.add(player);
                }
            }
            // Sorting nearest first means the cap of 8 names keeps the closest players.
            found.sort(Comparator.comparingDouble(p -> p.distanceToSqr(self)));
            for (Player player : found) {
                if (nearby.size() >= NEARBY_ROWS) {
                    break;
                }
                nearby.add(player.getScoreboardName());
            }
        }
        // A pick whose player has left the list is dropped, so the ask button cannot name someone
        // no longer shown.
        if (!nearby.contains(nearbyPicked)) {
            nearbyPicked = "";
        }
    }

    @Override
    void tick() {
        HubPage.Row row = selectedRow();
        // An armed offer action is dropped when the selection goes away, or moves to a row whose
        // id the key doesn't end with. Send keys are exempt here and are checked against the form
        // below instead.
        if (!armedFor.isEmpty() && (row == null || !armedFor.endsWith(String.valueOf(row.id())))
                && !armedFor.startsWith("send|")) {
            disarm();
        }
        // Accept and decline are created together in the inbox view, so one null check covers
        // both.
        if (acceptButton != null) {
            acceptButton.active = row != null;
            declineButton.active = row != null;
            label(acceptButton, "gui.neroeconomy.hub.trade.accept",
                    row != null && armed("accept|" + row.id()));
            label(declineButton, "gui.neroeconomy.hub.trade.decline",
                    row != null && armed("decline|" + row.id()));
        }
        if (cancelButton != null) {
            cancelButton.active = row != null;
            label(cancelButton, "gui.neroeconomy.hub.trade.cancel",
                    row != null && armed("cancel|" + row.id()));
        }
        if (sendButton != null) {
            OfferForm form = form();
            // An invalid form gives an empty key. Any armed send is dropped unless it matches the
            // key for the current input.
            String full = form == null ? "" : "send|" + form.encode() + "|" + selected;
            if (armedFor.startsWith("send|") && !armed(full)) {
                disarm();
            }
            sendButton.active = form != null;
            label(sendButton, "gui.neroeconomy.hub.trade.send", !full.isEmpty() && armed(full));
        }
        // The countdown only runs in the direct view. At 20 ticks a second, a reset to 20 paces
        // refreshes, and sampleNearby's reset to 0 makes the next tick refresh.
        if (view() == HubAction.TradeView.DIRECT && --nearbyRefresh <= 0) {
            nearbyRefresh = 20; // once a second
            refreshNearby();
        }
        if (askButton != null) {
            askButton.active = !nearbyPicked.isEmpty();
        }
    }

    // --- Drawing ---

    private Component gives(HubPage.Row row) {
        // num(0) is the item count and icon() the item. When num(1) is above 1, the label adds
        // num(1) - 1: num(0) 5 and num(1) 3 gives items_more with 5, the name and 2. Credits in
        // num(2) are appended only when positive.
        Component goods = row.num(0) <= 0
                ? Component.translatable("gui.neroeconomy.hub.trade.no_items")
                : row.num(1) > 1
                ? Component.translatable("gui.neroeconomy.hub.trade.items_more", row.num(0),
                        screen.itemName(row.icon()), row.num(1) - 1)
                : Component.translatable("gui.neroeconomy.hub.trade.items", row.num(0),
                        screen.itemName(row.icon()));
        return row.num(2) > 0
                ? Component.translatable("gui.neroeconomy.hub.trade.plus_credits", goods, row.num(2))
                : goods;
    }

    private Component asks(HubPage.Row row) {
        // For an item ask, num(3) is the ask count and arg(0) is the item.
        // num(4) is the credits asked. With neither, the label says "nothing".
        boolean askItem = row.flag(TradePages.FLAG_ASKS_ITEMS);
        long ask = row.num(4);
        if (!askItem && ask <= 0) {
            return Component.translatable("gui.neroeconomy.hub.trade.nothing");
        }
        // Traced: flag set and num(4) 0 gives the item label alone, flag unset and num(4) 50 gives
        // the credits label, and both give plus_credits.
        Component goods = askItem
                ? Component.translatable("gui.neroeconomy.hub.trade.items", row.num(3),
                        screen.itemName(row.arg(0))) : null;
        if (goods == null) {
            return Component.translatable("gui.neroeconomy.hub.credits", ask);
        }
        return ask > 0 ? Component.translatable("gui.neroeconomy.hub.trade.plus_credits", goods, ask) : goods;
    }

    @Override
    void draw(GuiGraphicsExtractor g) {
        EconomyHubScreen s = screen;
        boolean muted = header("muted") == 1L;
        // The status line turns yellow and uses the muted text while "muted" is 1. Both texts take
        // outgoing and max_offers as arguments.
        s.text(g, Component.translatable(
                        muted ? "gui.neroeconomy.hub.trade.muted" : "gui.neroeconomy.hub.trade.open",
                        header("outgoing"), header("max_offers")),
                8, 37, 178, muted ? 0xFFFFD166 : 0xFF8DA0B4);
        switch (view()) {
            case INBOX -> drawOffers(g, true);
            case OUTBOX -> drawOffers(g, false);
            case SEND -> drawSend(g);
            default -> drawNearby(g);
        }
    }

    private void drawOffers(GuiGraphicsExtractor g, boolean inbox) {
        EconomyHubScreen s = screen;
        drawRows(g, inbox ? "gui.neroeconomy.hub.trade.inbox_empty" : "gui.neroeconomy.hub.trade.outbox_empty",
                (row, top) -> {
            // Rows with an empty icon fall back to the credit chip.
            s.icon(g, row.icon().isEmpty() ? "neroeconomy:credit_chip" : row.icon(), 10, top + 2);
            boolean sel = row.id().equals(selected);
            s.text(g, inbox
                            ? Component.translatable("gui.neroeconomy.hub.trade.gives_in", gives(row))
                            : Component.translatable("gui.neroeconomy.hub.trade.gives_out", gives(row)),
                    30, top + 2, 216, sel ? 0xFFFFD166 : 0xFFD6ECFF);
            // The second line shows the ask and the time left derived from num(5).
            s.text(g, Component.translatable("gui.neroeconomy.hub.trade.asks", asks(row),
                            timeLeft(row.num(5))),
                    30, top + 11, 216, 0xFF8DA0B4);
        });
        drawPageText(g, 54, 179);
        HubPage.Row row = selectedRow();
        // Below the list: a pick hint while nothing is selected, otherwise a confirm text when an
        // action is armed for the selected row, else the plain hint.
        if (row == null) {
            s.text(g, Component.translatable(inbox
                    ? "gui.neroeconomy.hub.trade.pick_in" : "gui.neroeconomy.hub.trade.pick_out"),
                    8, 196, 240, 0xFF8DA0B4);
            return;
        }
        Component verdict;
        int color = 0xFFFFD166;
        if (inbox && armed("accept|" + row.id())) {
            // tax_bps is formatted by PriceText.percent with its '+' sign removed, so the tax
            // reads as a plain rate.
            verdict = Component.translatable("gui.neroeconomy.hub.trade.confirm_accept",
                    gives(row), asks(row), Component.literal(
                            PriceText.percent((int) header("tax_bps"))
                                    .replace("+", "")));
        } else if (inbox && armed("decline|" + row.id())) {
            verdict = Component.translatable("gui.neroeconomy.hub.trade.confirm_decline");
        } else if (!inbox && armed("cancel|" + row.id())) {
            verdict = Component.translatable("gui.neroeconomy.hub.trade.confirm_cancel", gives(row));
        } else {
            verdict = Component.translatable(inbox
                            ? "gui.neroeconomy.hub.trade.answer_hint"
                            : "gui.neroeconomy.hub.trade.cancel_hint");
            color = 0xFF8DA0B4;
        }
        s.wrapped(g, verdict, 8, 196, 240, color);
    }

    private void drawSend(GuiGraphicsExtractor g) {
        EconomyHubScreen s = screen;
        // Only the vault source lists rows to pick. Hand and credits-only show a hint in that
        // space.
        if (source == OfferForm.Source.VAULT) {
            drawRows(g, "gui.neroeconomy.hub.trade.vault_empty", (row, top) -> {
                s.icon(g, row.icon(), 10, top - 1);
                boolean sel = row.id().equals(selected);
                Component name = row.flag(TradePages.FLAG_MODIFIED)
                        ? Component.translatable("gui.neroeconomy.hub.modified",
                                s.itemName(row.icon())) : s.itemName(row.icon());
                s.text(g, name, 30, top + 3, 170, sel ? 0xFFFFD166 : 0xFFD6ECFF);
                s.textRight(g, Component.translatable("gui.neroeconomy.hub.vault.count", row.num(0)),
                        246, top + 3, 0xFF8DA0B4);
            });
            drawPageText(g, 54, 143);
        } else {
            s.wrapped(g, Component.translatable(source == OfferForm.Source.HAND
                            ? "gui.neroeconomy.hub.trade.from_hand_hint"
                            : "gui.neroeconomy.hub.trade.credits_only_hint"),
                    8, 56, 240, 0xFF8DA0B4);
        }
        s.text(g, Component.translatable("gui.neroeconomy.hub.trade.form_caption", header("hours")),
                8, 128, 240, 0xFF8DA0B4);

        OfferForm form = form();
        if (form == null) {
            s.text(g, Component.translatable("gui.neroeconomy.hub.trade.form_hint"),
                    92, 197, 156, 0xFF8DA0B4);
            return;
        }
        // Built the same way as in send() and tick(), so the summary turns yellow exactly when the
        // send key is armed.
        String full = "send|" + form.encode() + "|" + selected;
        HubPage.Row row = selectedRow();
        // For a vault offer with a selected row, the item is named from that row. Otherwise
        // items_hand shows the count alone.
        Component sendThese = form.count() == 0
                ? Component.translatable("gui.neroeconomy.hub.trade.no_items")
                : form.source() == OfferForm.Source.VAULT && row != null
                ? Component.translatable("gui.neroeconomy.hub.trade.items", form.count(),
                        s.itemName(row.icon()))
                : Component.translatable("gui.neroeconomy.hub.trade.items_hand", form.count());
        Component forMe = form.askCount() > 0
                ? Component.translatable("gui.neroeconomy.hub.trade.items", form.askCount(),
                        s.itemName(form.askItem()))
                : Component.translatable("gui.neroeconomy.hub.trade.nothing");
        s.wrapped(g, Component.translatable("gui.neroeconomy.hub.trade.confirm_send",
                        form.recipient(), sendThese, form.credits(), forMe, form.askCredits()),
                92, 196, 156, armed(full) ? 0xFFFFD166 : 0xFF8DA0B4);
    }

    private void drawNearby(GuiGraphicsExtractor g) {
        EconomyHubScreen s = screen;
        s.text(g, Component.translatable("gui.neroeconomy.hub.trade.nearby", header("range")),
                8, 44, 240, 0xFF8DA0B4);
        if (nearby.isEmpty()) {
            s.text(g, Component.translatable("gui.neroeconomy.hub.trade.nobody"), 10, 56, 236, 0xFF8DA0B4);
        }
        for (int i = 0; i < nearby.size(); i++) {
            String name = nearby.get(i);
            // Rows sit every 14 px from y 52, matching the hit test in click() and tooltipAt().
            // The fill is 13 high, leaving a 1 px gap.
            int y = NEARBY_TOP + i * NEARBY_ROW;
            boolean sel = name.equals(nearbyPicked);
            if (sel) {
                s.fill(g, 8, y, 240, NEARBY_ROW - 1, 0x4030D6BE);
            }
            s.text(g, Component.literal(name),
                    12, y + 3, 230, sel ? 0xFFFFD166 : 0xFFD6ECFF);
        }
        s.wrapped(g, Component.translatable("gui.neroeconomy.hub.trade.direct_hint"),
                8, 196, 240, 0xFF8DA0B4);
    }

    @Override
    Component tooltipAt(int mx, int my) {
        if (view() == HubAction.TradeView.DIRECT) {
            int index = (my - NEARBY_TOP) / NEARBY_ROW;
            // Same hit test as click(), with the right edge 248 = 8 + 240.
            return my >= NEARBY_TOP && mx >= 8 && mx < 248 && index < nearby.size()
                    ? Component.translatable("gui.neroeconomy.hub.trade.nearby.tooltip") : null;
        }
        // In SEND with a hand or credits-only source no rows are drawn, so none is hovered.
        HubPage.Row row = view() == HubAction.TradeView.SEND && source != OfferForm.Source.VAULT
                ? null : rowAt(mx, my);
        if (row == null) {
            // Otherwise a tooltip for the status line band, y 36 to 45, left of x 186 and short of
            // the mute button at 188.
            return my >= 36 && my < 46 && mx < 8 + 178
                    ? Component.translatable("gui.neroeconomy.hub.trade.state.tooltip") : null;
        }
        // DIRECT returned earlier, so the default here is the send view with the vault source.
        return switch (view()) {
            case INBOX -> Component.translatable("gui.neroeconomy.hub.trade.offer_in.tooltip");
            case OUTBOX -> Component.translatable("gui.neroeconomy.hub.trade.offer_out.tooltip");
            default -> Component.translatable("gui.neroeconomy.hub.trade.vault_row.tooltip");
        };
    }
}
