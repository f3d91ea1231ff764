/*
 * Turns the full server state for one hub tab into a single page of rows that the generic hub
 * screen can draw, plus a map from each row id to a RowRef describing what a click on that row
 * means. The wallet, vault, market and orders builders follow the same steps: count the pages,
 * clamp the requested page, slice that page's entries into HubPage rows with numbers and bit
 * flags, and record a RowRef for each row. Tab-wide figures go into a string-to-long map under the
 * key constants below. Market pages also carry any open HubQuotes quote.
 */
package za.co.weldedor.neroeconomy.hub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Slices full per-tab server state into the page the generic hub screen can show. */
public final class HubPages {
    /**
     * Rows per page for each tab; these drive both the page count and the slice size.
     */
    public static final int WALLET_ROWS = 7;
    public static final int VAULT_ROWS = 8;
    public static final int MARKET_ROWS = 5;
    public static final int ORDERS_ROWS = 6;

    public static final String ADMIN = "admin";

    /**
     * Keys of the page's numeric map, read by the screen; booleans travel as 1 or 0.
     */
    public static final String AT_BANK = "at_bank", STALL = "stall", HOUSE = "house";
    public static final String BALANCE = "balance", LOCKED = "locked", UNLOCK_MINUTES = "unlock_minutes";
    public static final String CLAIM = "claim", OPT_OUT = "opt_out", USED = "used", CAP = "cap";
    /** HubAction.MarketMode ordinal of the market view the server shaped. */
    public static final String MODE = "mode";
    /** Keys carrying the HubQuotes quote of the open confirmation. */
    public static final String QUOTE = "quote", QUOTE_ACTION = "q_action", QUOTE_OK = "q_ok";
    public static final String QUOTE_QTY = "q_qty", QUOTE_UNIT = "q_unit", QUOTE_TOTAL = "q_total";
    public static final String QUOTE_FEE = "q_fee", QUOTE_LISTING = "q_listing", QUOTE_NET = "q_net";
    public static final String QUOTE_VAULT = "q_vault";
    public static final String RULES = "rules", MAX_RULES = "max_rules";
    public static final String VALUE_TODAY = "value_today", VALUE_CAP = "value_cap", PAUSED_ALL = "paused_all";

    /**
     * Localization keys used as row titles or badges; CREDIT_ICON is the icon id put on every
     * wallet history row.
     */
    public static final String SELLER_PLAYER = "gui.neroeconomy.hub.market.seller.player";
    public static final String SELLER_SHOP = "gui.neroeconomy.hub.market.seller.shop";
    public static final String VAULT_ROW = "gui.neroeconomy.hub.vault.row";
    public static final String MARKET_VAULT_ROW = "gui.neroeconomy.hub.market.vault_row";
    public static final String ORDER_SELL = "gui.neroeconomy.hub.orders.kind.sell";
    public static final String ORDER_BUY = "gui.neroeconomy.hub.orders.kind.buy";
    public static final String ORDER_SHOP = "gui.neroeconomy.hub.orders.kind.shop";
    public static final String RULE_BUY = "gui.neroeconomy.hub.orders.kind.rule_buy";
    public static final String RULE_SELL = "gui.neroeconomy.hub.orders.kind.rule_sell";
    /** Quote key shown on tabs that have no page of their own yet. */
    public static final String COMING_SOON = "gui.neroeconomy.hub.coming_soon";
    public static final String CREDIT_ICON = "neroeconomy:credit_chip";

    /** Localization keys this class sends to the client. */
    public static final List<String> KEYS = List.of(
            SELLER_PLAYER, SELLER_SHOP, VAULT_ROW, MARKET_VAULT_ROW, ORDER_SELL, ORDER_BUY,
            ORDER_SHOP, RULE_BUY, RULE_SELL, COMING_SOON);

    private HubPages() {}

    /**
     * Map.copyOf gives an unmodifiable copy that does not keep the LinkedHashMap's insertion
     * order, and it rejects null keys or values, so every row id must be non-null.
     */
    public record Built(HubPage page, Map<UUID, RowRef> refs) {
        public Built { refs = Map.copyOf(refs); }
    }

    /** What a click on a row means, captured at build time so the screen never re-derives it. */
    public record RowRef(Kind kind, UUID id, String item, int payload) {
        public enum Kind { HISTORY, VAULT_LINE, LISTING, SELL_ORDER, BUY_ORDER, SHOP, RULE, STOCK,
            BOND_TERM, HOLDING, BOND, OFFER_IN, OFFER_OUT, JOB, AUCTION, PLAYER_SHOP, DATA,
            ADMIN_TARGET, ADMIN_LINE }
    }

    /** Identity for vault lines, which have no server id: deterministic from content so rows are
     *  stable across rebuilds, and the index disambiguates duplicates. */
    public static UUID lineId(String kind, String item, int payload, int index) {
        // The global index goes into the name, so two identical lines still get different ids, and
        // the same content at the same position always hashes to the same UUID.
        return UUID.nameUUIDFromBytes((kind + "|" + item + "|" + payload + "|" + index).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Both bounds are capped at the list size, so a page past the end gives an empty list instead
     * of throwing. For example, 10 entries, page 1, 7 per page gives from 7 and end 10, which is 3
     * entries. The result is a subList view of the input.
     */
    private static <T> List<T> slice(List<T> all, int page, int perPage) {
        int from = Math.min(all.size(), page * perPage);
        return all.subList(from, Math.min(all.size(), from + perPage));
    }

    /** Page for tabs not yet filled with their own payloads: no rows, only the coming-soon quote key. */
    public static Built comingSoon(HubTab tab) {
        // A single empty page, page 0 of 1, so the screen has nothing to page through.
        return new Built(new HubPage(0, 0, tab, 0, 1, List.of(), Map.of(),
                Map.of(QUOTE, COMING_SOON)), Map.of());
    }

    // ---------------------------------------------------------------- wallet

    public record HistoryLine(String typeKey, long amount, boolean incoming, long wallMillis) {}

    public record WalletView(long balance, long locked, long unlockMinutes, long claim,
                             boolean optOut, List<HistoryLine> history) {}

    public static Built wallet(WalletView view, long requestedPage) {
        int pages = HubPage.pages(view.history().size(), WALLET_ROWS);
        int page = HubPage.clampPage(requestedPage, pages);
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, RowRef> refs = new LinkedHashMap<>();
        // The counter starts at the first global index of the page, so ids run on across pages:
        // page 1 of the wallet starts at 7 and its first row gets id 8.
        int i = page * WALLET_ROWS;
        for (HistoryLine h : slice(view.history(), page, WALLET_ROWS)) {
            // Wallet ids come from the line's position, not its content, so once new history
            // arrives the same id can point at a different line. The HISTORY ref has no id and no
            // item.
            UUID id = new UUID(0, ++i);
            // flag 1 marks incoming money
            rows.add(new HubPage.Row(id, CREDIT_ICON, h.typeKey(), List.of(),
                    new long[]{h.wallMillis(), h.amount()}, h.incoming() ? 1 : 0));
            refs.put(id, new RowRef(RowRef.Kind.HISTORY, null, "", 0));
        }
        Map<String, Long> n = new LinkedHashMap<>();
        n.put(BALANCE, view.balance());
        n.put(LOCKED, view.locked());
        n.put(UNLOCK_MINUTES, view.unlockMinutes());
        n.put(CLAIM, view.claim());
        n.put(OPT_OUT, view.optOut() ? 1L : 0L);
        return new Built(new HubPage(0, 0, HubTab.WALLET, page, pages, rows, n, Map.of()), refs);
    }

    // ----------------------------------------------------------------- vault

    public record VaultLine(String item, long count, int payload) {
        public boolean modified() { return payload != 0; }
    }

    public record VaultView(int used, int cap, List<VaultLine> lines) {}

    public static Built vault(VaultView view, long requestedPage) {
        int pages = HubPage.pages(view.lines().size(), VAULT_ROWS);
        int page = HubPage.clampPage(requestedPage, pages);
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, RowRef> refs = new LinkedHashMap<>();
        // Index of the first line of this page within the whole vault, fed to lineId to keep ids
        // unique.
        int i = page * VAULT_ROWS;
        for (VaultLine line : slice(view.lines(), page, VAULT_ROWS)) {
            UUID id = lineId("vault", line.item(), line.payload(), i++);
            // flag 4 marks a modified item
            rows.add(new HubPage.Row(id, line.item(), VAULT_ROW, List.of(),
                    new long[]{line.count()}, line.modified() ? 4 : 0));
            refs.put(id, new RowRef(RowRef.Kind.VAULT_LINE, null, line.item(), line.payload()));
        }
        Map<String, Long> n = new LinkedHashMap<>();
        n.put(USED, (long) view.used());
        n.put(CAP, (long) view.cap());
        return new Built(new HubPage(0, 0, HubTab.VAULT, page, pages, rows, n, Map.of()), refs);
    }

    // ---------------------------------------------------------------- market

    public enum SellerKind { PLAYER, SHOP, HOUSE }

    public record MarketLine(UUID id, String item, SellerKind kind, String houseKey,
                             long unit, long stock, long bestBid, long bestAsk,
                             long mayBuy, long maySell, boolean own, boolean modified) {}

    /** Localization key of the seller badge shown on a listing. */
    public static String badge(SellerKind kind, String houseKey) {
        // For HOUSE the house key is returned as the localization key itself.
        return switch (kind) {
            case SHOP -> SELLER_SHOP;
            // A missing or empty house key falls back to the shop word.
            case HOUSE -> houseKey != null && !houseKey.isEmpty() ? houseKey : SELLER_SHOP;
            case PLAYER -> SELLER_PLAYER;
        };
    }

    public record MarketView(HubAction.MarketMode mode, List<MarketLine> lines, long total,
                             List<VaultLine> vault, HubQuotes.Quote quote, HubAction quoteFor) {}

    public static Built market(MarketView view, long requestedPage) {
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, RowRef> refs = new LinkedHashMap<>();
        int pages, page;
        // VAULT mode shows the player's own vault lines for picking what to sell, and pages them
        // locally like the vault tab.
        if (view.mode() == HubAction.MarketMode.VAULT) {
            pages = HubPage.pages(view.vault().size(), MARKET_ROWS);
            page = HubPage.clampPage(requestedPage, pages);
            int i = page * MARKET_ROWS;
            for (VaultLine line : slice(view.vault(), page, MARKET_ROWS)) {
                // The "pick" prefix keeps these ids apart from the vault tab's "vault" ids for the
                // same line.
                UUID id = lineId("pick", line.item(), line.payload(), i++);
                rows.add(new HubPage.Row(id, line.item(), MARKET_VAULT_ROW, List.of(),
                        new long[]{line.count()}, line.modified() ? 4 : 0));
                refs.put(id, new RowRef(RowRef.Kind.VAULT_LINE, null, line.item(), line.payload()));
            }
        } else {
            // Listing mode counts pages from the server-reported total rather than from lines,
            // since lines is expected to already hold only the requested page.
            pages = HubPage.pages(view.total(), MARKET_ROWS);
            page = HubPage.clampPage(requestedPage, pages);
            // Lines are not sliced here; anything past the fifth is dropped.
            for (MarketLine m : view.lines()) {
                if (rows.size() >= MARKET_ROWS) break;
                // 1 = own listing, 2 = buyable, 4 = modified item
                int flags = (m.own() ? 1 : 0)
                        | (m.mayBuy() >= 0 ? 2 : 0)
                        | (m.modified() ? 4 : 0);
                rows.add(new HubPage.Row(m.id(), m.item(), badge(m.kind(), m.houseKey()), List.of(),
                        new long[]{m.unit(), m.stock(), m.bestBid(), m.bestAsk(), m.mayBuy(), m.maySell()},
                        flags));
                refs.put(m.id(), new RowRef(RowRef.Kind.LISTING, m.id(), m.item(), 0));
            }
        }
        Map<String, Long> n = new LinkedHashMap<>();
        Map<String, String> s = new LinkedHashMap<>();
        // The screen can turn the ordinal back into the mode.
        n.put(MODE, (long) view.mode().ordinal());
        putQuote(view.quote(), view.quoteFor(), n, s);
        return new Built(new HubPage(0, 0, HubTab.MARKET, page, pages, rows, n, s), refs);
    }

    private static void putQuote(HubQuotes.Quote quote, HubAction quoteFor,
                                 Map<String, Long> n, Map<String, String> s) {
        // Unless both a quote and its action are present, no quote keys are written, and the
        // screen shows no confirmation.
        if (quote == null || quoteFor == null) return;
        // The quote's key, a localization key, goes into the string map; every other quote field
        // is numeric.
        s.put(QUOTE, quote.key());
        n.put(QUOTE_ACTION, (long) quoteFor.ordinal());
        n.put(QUOTE_OK, quote.ok() ? 1L : 0L);
        n.put(QUOTE_QTY, quote.quantity());
        n.put(QUOTE_UNIT, quote.unit());
        n.put(QUOTE_TOTAL, quote.total());
        n.put(QUOTE_FEE, quote.fee());
        n.put(QUOTE_LISTING, quote.listingFee());
        n.put(QUOTE_NET, quote.net());
        n.put(QUOTE_VAULT, quote.toVault() ? 1L : 0L);
    }

    // ---------------------------------------------------------------- orders

    public enum OrderKind { SELL, BUY, SHOP, RULE }

    /** One row of the orders tab; a to f are the row's numbers. */
    public record OrderLine(OrderKind kind, UUID id, String icon, String target, boolean buys,
                            boolean tag, boolean paused, String statusKey,
                            long a, long b, long c, long d, long e, long f) {}

    public record OrdersView(List<OrderLine> lines, int rules, int maxRules, long valueToday,
                             long valueCap, boolean pausedAll) {}

    public static Built orders(OrdersView view, long requestedPage) {
        int pages = HubPage.pages(view.lines().size(), ORDERS_ROWS);
        int page = HubPage.clampPage(requestedPage, pages);
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, RowRef> refs = new LinkedHashMap<>();
        // Only the flags, title and aux strings depend on the kind; the six numbers are passed
        // through unchanged.
        for (OrderLine line : slice(view.lines(), page, ORDERS_ROWS)) {
            String title;
            List<String> aux = new ArrayList<>();
            RowRef.Kind refKind;
            // 1 = rule, 2 = paused, 4 = tag-scoped, 8 = order
            int flags = 0;
            switch (line.kind()) {
                case SELL -> { title = ORDER_SELL; refKind = RowRef.Kind.SELL_ORDER; flags |= 8; }
                case BUY -> { title = ORDER_BUY; refKind = RowRef.Kind.BUY_ORDER; flags |= 8; }
                case SHOP -> { title = ORDER_SHOP; refKind = RowRef.Kind.SHOP; }
                // Every kind other than SELL, BUY and SHOP is treated as a rule: its aux lines are
                // the status key, then "#target" when the rule is tag-scoped.
                default -> {
                    title = line.buys() ? RULE_BUY : RULE_SELL;
                    refKind = RowRef.Kind.RULE;
                    flags |= 1;
                    aux.add(line.statusKey());
                    if (line.tag()) aux.add("#" + line.target());
                }
            }
            if (line.paused()) flags |= 2;
            // Tag-scoped sets bit 4 for every kind, not only for rules.
            if (line.tag()) flags |= 4;
            rows.add(new HubPage.Row(line.id(), line.icon(), title, aux,
                    new long[]{line.a(), line.b(), line.c(), line.d(), line.e(), line.f()}, flags));
            // The target travels in the item slot of the ref; a repeated line id replaces the
            // earlier ref.
            refs.put(line.id(), new RowRef(refKind, line.id(), line.target(), 0));
        }
        Map<String, Long> n = new LinkedHashMap<>();
        n.put(RULES, (long) view.rules());
        n.put(MAX_RULES, (long) view.maxRules());
        n.put(VALUE_TODAY, view.valueToday());
        n.put(VALUE_CAP, view.valueCap());
        n.put(PAUSED_ALL, view.pausedAll() ? 1L : 0L);
        return new Built(new HubPage(0, 0, HubTab.ORDERS, page, pages, rows, n, Map.of()), refs);
    }
}
