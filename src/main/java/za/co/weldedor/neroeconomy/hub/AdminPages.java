/*
 * Maps gathered admin snapshot records into a finished HubPage plus a map from row id to the
 * RowRef that row stands for. Each view first fills a LinkedHashMap of named numbers: the shared
 * header (view ordinal and three state bits), then view-specific values. It then builds rows that
 * carry a translation key, string args, a long array and a flag int. All views except the player
 * view pass through table(), which slices the rows into pages of TABLE_ROWS, adds COUNT, and
 * registers each visible row with the same display-only ADMIN_LINE reference. The player view
 * builds its single page directly, and its one row maps to an ADMIN_TARGET reference.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pure presentation mappers for the admin dashboard views. Each turns a gathered snapshot
 * record into the finished {@link HubPage} plus the id → row-reference map
 * ({@link HubPages.Built}). Titles and labels travel as translation keys.
 */
public final class AdminPages {

    /** Rows per table page. */
    public static final int TABLE_ROWS = 9;

    // Header and supply-view numbers.
    public static final String VIEW = "view";
    /**
     * Header number names; header() fills each as 1 or 0 from State, after VIEW.
     */
    public static final String MUTATIONS = "mutations";
    public static final String MARKET_CLOSED = "market_closed";
    public static final String FROZEN = "frozen";
    public static final String COUNT = "count";
    /**
     * Set by table() to the size of the whole row list, not of the visible slice.
     */
    public static final String CIRCULATION = "circulation";
    /**
     * Supply-view totals, copied straight from the Supply record by supply().
     */
    public static final String RESERVE = "reserve";
    public static final String ESCROW = "escrow";
    public static final String EXCHANGE = "exchange";
    public static final String HOUSES = "houses";
    public static final String OBLIGATIONS = "obligations";
    public static final String EXCHANGE_HELD = "exchange_held";
    public static final String MINTED_TODAY = "minted_today";
    public static final String BURNED_TODAY = "burned_today";
    public static final String MINTED_ALL = "minted_all";
    public static final String BURNED_ALL = "burned_all";
    /**
     * Sent as 1 or 0 by both the supply view and the health view, from the matching ok flags.
     */
    public static final String CHECK_SUPPLY = "check_supply";
    public static final String CHECK_ESCROW = "check_escrow";
    public static final String CHECK_EXCHANGE = "check_exchange";
    /** {@link #BUDGETS} slots expand as {@code USED + kind} / {@code LIMIT + kind}. */
    public static final String USED = "used_";
    /**
     * For example, a budget of kind "npc" is sent as "used_npc" and "limit_npc".
     */
    public static final String LIMIT = "limit_";

    /** Budget kinds shown on the supply view; budgets of other kinds are skipped. */
    public static final List<String> BUDGETS = List.of("npc", "exchange", "sibling", "system_job");

    /** Known health section names; each is labelled by {@link #SECTION_KEY} + name. */
    public static final List<String> SECTIONS = List.of(
            "ledger", "market", "obligations", "shop_owners", "goods", "vault", "simulation",
            "book", "offers", "rules", "trade_escrow", "auto_traders", "exchange", "houses", "admin");

    // Simulation-view numbers.
    public static final String STEP_MILLIS = "step_millis";
    /**
     * Names for Sim fields; the three trailing booleans go out as 1 or 0.
     */
    public static final String LAST_STEP = "last_step";
    public static final String BEHIND = "behind";
    public static final String FAST = "fast";
    public static final String AUTONOMOUS = "autonomous";
    public static final String CATCHING_UP = "catching_up";

    // Health-view header numbers.
    public static final String SCHEMA = "schema";
    /**
     * Health header numbers, widened from int to long.
     */
    public static final String SCHEMA_WRITES = "schema_writes";
    // Check-view header numbers.
    public static final String RAN = "ran";
    /**
     * Check header numbers; RAN, AVAILABLE and RECIPES_READABLE are 1 or 0, FAILURES and MORE are
     * passed through unchanged.
     */
    public static final String AVAILABLE = "available";
    public static final String RECIPES_READABLE = "recipes_ok";
    public static final String FAILURES = "failures";
    public static final String MORE = "more";

    /** Check-view counter names, each sent as a header number (missing ones as 0). */
    public static final List<String> CHECK_COUNTS = List.of(
            "stocks", "stock_problems", "houses", "house_problems", "commodities", "files", "gated",
            "absent", "disabled", "commodity_problems", "clashes", "guard_problems",
            "recipes_read", "recipes_skipped", "chains", "depth", "buy_off", "sell_off");

    /** Player-view result keys. */
    public static final String RESULT = "result";
    /**
     * Player-view numbers; RESULT is sent as a text entry, not a number.
     */
    public static final String RESULT_AMOUNT = "result_amount";
    public static final String KNOWN = "known";

    // Row translation keys.
    public static final String REASON_ROW = "gui.neroeconomy.hub.admin.supply.reason";
    /**
     * Row translation keys; the builders below write the same strings as literals, so a change
     * here must also be made there.
     */
    public static final String ACTION_ROW = "gui.neroeconomy.hub.admin.sim.action";
    public static final String COMMODITY_ROW = "gui.neroeconomy.hub.admin.commodities.row";
    public static final String STOCK_ROW = "gui.neroeconomy.hub.admin.stocks.row";
    public static final String HOUSE_ROW = "gui.neroeconomy.hub.admin.houses.row";
    public static final String SECTION_ROW = "gui.neroeconomy.hub.admin.health.section";
    /**
     * Prefix joined directly to a section name, with no separator added, to form its label key.
     */
    public static final String SECTION_KEY = "gui.neroeconomy.hub.admin.section.";
    public static final String TARGET_ROW = "gui.neroeconomy.hub.admin.player.target";
    public static final String CHECK_ENTRY = "gui.neroeconomy.hub.admin.check.entry_problem";
    public static final String CHECK_CLASH = "gui.neroeconomy.hub.admin.check.clash";
    public static final String CHECK_FILE = "command.neroeconomy.reload_check.file_problem";
    public static final String CHECK_SPREAD = "command.neroeconomy.reload_check.failure.spread";
    public static final String CHECK_CHAIN = "command.neroeconomy.reload_check.failure.chain";
    public static final String CHECK_REDEEM = "command.neroeconomy.reload_check.failure.redeem";
    public static final List<String> KEYS = List.of(REASON_ROW, ACTION_ROW, COMMODITY_ROW, STOCK_ROW,
            HOUSE_ROW, SECTION_ROW, TARGET_ROW, CHECK_ENTRY, CHECK_CLASH, CHECK_FILE, CHECK_SPREAD,
            CHECK_CHAIN, CHECK_REDEEM);

    // Commodity-row flag bits.
    public static final int FLAG_BUY_OFF = 1;
    /**
     * Commodity flags are ORed together; NO_SALES and NO_BUYING are set when the matching boolean
     * is false. For example, buyOff true, sellOff false, sells true and buys false gives 1 | 8 =
     * 9.
     */
    public static final int FLAG_SELL_OFF = 2;
    public static final int FLAG_NO_SALES = 4;
    public static final int FLAG_NO_BUYING = 8;
    // Stock-row flag bits.
    public static final int FLAG_HALTED = 1;
    /**
     * These share values with the commodity flags, so a flag int is read according to the row's
     * translation key.
     */
    public static final int FLAG_DELISTED = 2;
    // House-row flag bits.
    public static final int FLAG_RETIRED = 1;

    /** Player-view row flag bits. */
    public static final int FLAG_KNOWN = 1;
    /**
     * The target row always carries ERASABLE, and KNOWN only when the target is known.
     */
    public static final int FLAG_ERASABLE = 2;

    /**
     * Holds only static builders and records, so it is never instantiated.
     */
    private AdminPages() {
    }

    /** Dashboard state sent in every page header. */
    public record State(boolean mutations, boolean marketClosed, boolean frozen) {
    }

    /**
     * One supply table row: the reason key as the only arg, with numbers {minted, burned}.
     */
    public record Reason(String key, long minted, long burned) {
    }

    /**
     * Only kinds listed in BUDGETS reach the page.
     */
    public record Budget(String kind, long used, long limit) {
    }

    /**
     * Snapshot for the supply view; the scalar fields are sent one for one as header numbers.
     */
    public record Supply(
            long circulation, long reserve, long escrow, long exchange, long houses, long obligations,
            long exchangeHeld, long mintedToday, long burnedToday, long mintedAll, long burnedAll,
            boolean supplyOk, boolean escrowOk, boolean exchangeOk,
            List<Budget> budgets,
            List<Reason> reasons) {
        /**
         * Null lists become empty. Otherwise List.copyOf takes an unmodifiable copy, which throws
         * on null elements.
         */
        public Supply {
            budgets = budgets == null ? List.of() : List.copyOf(budgets);
            reasons = reasons == null ? List.of() : List.copyOf(reasons);
        }
    }

    /**
     * One sim table row: key as arg, numbers {count}.
     */
    public record ActionCount(String key, long count) {
    }

    /**
     * Snapshot for the sim view.
     */
    public record Sim(
            long stepMillis, long lastStep, long behind, boolean fast, boolean autonomous, boolean catchingUp,
            List<ActionCount> counts) {
        /**
         * Same null-to-empty and copy rule as Supply.
         */
        public Sim {
            counts = counts == null ? List.of() : List.copyOf(counts);
        }
    }

    /**
     * Snapshot of one commodity row; icon is passed through as the row icon.
     */
    public record Commodity(
            String key, String icon, long reference, long ask, long bid, long soldToday,
            long boughtToday, boolean buyOff, boolean sellOff, boolean sells, boolean buys) {
    }

    /**
     * Stock row numbers are {price, change, splits}; halted and delisted become flag bits.
     */
    public record Stock(String nameKey, long price, long change, boolean halted, boolean delisted,
            long splits) {
    }

    /**
     * House row numbers are {capital, cap, paidToday, receivedToday}; retired becomes
     * FLAG_RETIRED.
     */
    public record House(String name, boolean retired, long capital, long cap, long paidToday, long receivedToday) {
    }

    /**
     * One check-view line: a translation key, its args and raw numbers. The number array is
     * copied on the way in and out.
     */
    public record CheckLine(String key, List<String> args, long[] nums) {
        /**
         * Null args become an empty list and null nums an empty array, so later reads never see
         * null.
         */
        public CheckLine {
            args = args == null ? List.of() : List.copyOf(args);
            nums = nums == null ? new long[0] : nums.clone();
        }

        /**
         * Returns a fresh clone, so callers cannot change the record's array.
         */
        @Override
        public long[] nums() {
            return nums.clone();
        }
    }

    /** The reload-check view; {@link #NONE} is the state before any check has run. */
    public record Check(boolean ran, boolean available, boolean recipesReadable,
                        Map<String, Long> counts, List<CheckLine> lines, long failures, long more) {
        /**
         * No check has run yet, while the available and recipes-readable bits read as 1.
         */
        public static final Check NONE = new Check(false, true, true, Map.of(), List.of(), 0, 0);

        /**
         * Map.copyOf and List.copyOf reject null keys, values and elements.
         */
        public Check {
            counts = counts == null ? Map.of() : Map.copyOf(counts);
            lines = lines == null ? List.of() : List.copyOf(lines);
        }
    }

    /**
     * Snapshot for the health view; sections are raw names that are turned into label keys.
     */
    public record Health(
            int schema, int schemaWrites, boolean supplyOk, boolean escrowOk, boolean exchangeOk,
            List<String> sections) {
        /**
         * Same null-to-empty and copy rule as the other records.
         */
        public Health {
            sections = sections == null ? List.of() : List.copyOf(sections);
        }
    }

    /**
     * Player-view state: typed is the text shown on the target row, rowId its row id and target
     * the id stored in the reference.
     */
    public record Player(
            String typed, UUID rowId, UUID target, boolean known,
            String result, long amount) {
        /**
         * Null strings become empty, so player() can call isEmpty() without a null check.
         */
        public Player {
            typed = typed == null ? "" : typed;
            result = result == null ? "" : result;
        }
    }

    /** Header every page family shares. */
    private static Map<String, Long> header(HubAction.AdminView view, State state) {
        // Insertion order is kept, so header numbers come first, then COUNT, then extras.
        Map<String, Long> numbers = new LinkedHashMap<>();
        // The view is sent as its enum ordinal, so reordering AdminView changes the number every
        // page sends.
        numbers.put(VIEW, (long) view.ordinal());
        numbers.put(MUTATIONS, state.mutations() ? 1L : 0L);
        numbers.put(MARKET_CLOSED, state.marketClosed() ? 1L : 0L);
        numbers.put(FROZEN, state.frozen() ? 1L : 0L);
        return numbers;
    }

    /**
     * Turns a boolean into the 1 or 0 sent as a page number.
     */
    private static long bit(boolean value) {
        return value ? 1L : 0L;
    }

    /** Every admin table row gets the same display-only line reference. */
    private static HubPages.RowRef line() {
        // Builds a new instance on each call, with a null target, empty text and zero flags.
        return new HubPages.RowRef(HubPages.RowRef.Kind.ADMIN_LINE, null, "", 0);
    }

    /** Pages {@code all} by {@link #TABLE_ROWS} and adds the header, row count and {@code extra} numbers. */
    private static HubPages.Built table(
            HubAction.AdminView view, State state, List<HubPage.Row> all, long requestedPage,
            Map<String, Long> extra) {
        // HubPage computes the page count and clamps the requested page.
        int pages = HubPage.pages(all.size(), TABLE_ROWS);
        int current = HubPage.clampPage(requestedPage, pages);
        // For example, if the clamped page is 2, from is 18 and the slice covers rows 18 to 26,
        // cut at the list size.
        int from = current * TABLE_ROWS;
        // Both ends are capped at the list size, so an empty list yields subList(0, 0). The slice
        // is a view backed by the full list.
        List<HubPage.Row> slice = all.subList(Math.min(all.size(), from), Math.min(all.size(), from + TABLE_ROWS));
        // Only rows on the current page are registered.
        Map<UUID, HubPages.RowRef> registry = new LinkedHashMap<>();
        for (HubPage.Row row : slice) {
            registry.put(row.id(), line());
        }
        Map<String, Long> numbers = header(view, state);
        numbers.put(COUNT, (long) all.size());
        // Extras are added after the header and COUNT, so an extra with the same name would
        // replace those values.
        if (extra != null) {
            numbers.putAll(extra);
        }
        // The page carries no text entries; all labels travel as row keys and numbers.
        return new HubPages.Built(
                new HubPage(0, 0, HubTab.ADMIN, current, pages, slice, numbers, Map.of()),
                registry);
    }

    /**
     * The running index goes into the id, so rows that share a key still get different id inputs.
     */
    private static UUID id(String tag, String key, int index) {
        return HubPages.lineId("admin-" + tag, key, 0, index);
    }

    /**
     * Supply view: totals and check bits in the header, then one row per reason.
     */
    public static HubPages.Built supply(Supply supply, State state, long page) {
        Map<String, Long> extra = new LinkedHashMap<>();
        extra.put(CIRCULATION, supply.circulation());
        extra.put(RESERVE, supply.reserve());
        extra.put(ESCROW, supply.escrow());
        extra.put(EXCHANGE, supply.exchange());
        extra.put(HOUSES, supply.houses());
        extra.put(OBLIGATIONS, supply.obligations());
        extra.put(EXCHANGE_HELD, supply.exchangeHeld());
        extra.put(MINTED_TODAY, supply.mintedToday());
        extra.put(BURNED_TODAY, supply.burnedToday());
        extra.put(MINTED_ALL, supply.mintedAll());
        extra.put(BURNED_ALL, supply.burnedAll());
        extra.put(CHECK_SUPPLY, bit(supply.supplyOk()));
        extra.put(CHECK_ESCROW, bit(supply.escrowOk()));
        extra.put(CHECK_EXCHANGE, bit(supply.exchangeOk()));
        // Only known budget kinds are sent.
        for (Budget budget : supply.budgets()) {
            // Budgets of unknown kinds are dropped without sending any number.
            if (!BUDGETS.contains(budget.kind())) {
                continue;
            }
            extra.put(USED + budget.kind(), budget.used());
            extra.put(LIMIT + budget.kind(), budget.limit());
        }
        List<HubPage.Row> rows = new ArrayList<>();
        int index = 0;
        for (Reason reason : supply.reasons()) {
            // Index increases once per reason, in the order the reasons were listed.
            rows.add(new HubPage.Row(
                    id("reason", reason.key(), index++), "", "gui.neroeconomy.hub.admin.supply.reason",
                    List.of(reason.key()), new long[] {reason.minted(), reason.burned()}, 0));
        }
        return table(HubAction.AdminView.SUPPLY, state, rows, page, extra);
    }

    /**
     * Sim view: step timing and mode bits in the header, then one row per action count.
     */
    public static HubPages.Built sim(Sim model, State state) {
        Map<String, Long> extra = new LinkedHashMap<>();
        extra.put(STEP_MILLIS, model.stepMillis());
        extra.put(LAST_STEP, model.lastStep());
        extra.put(BEHIND, model.behind());
        extra.put(FAST, bit(model.fast()));
        extra.put(AUTONOMOUS, bit(model.autonomous()));
        extra.put(CATCHING_UP, bit(model.catchingUp()));
        List<HubPage.Row> rows = new ArrayList<>();
        int index = 0;
        for (ActionCount count : model.counts()) {
            rows.add(new HubPage.Row(
                    id("action", count.key(), index++), "", "gui.neroeconomy.hub.admin.sim.action",
                    List.of(count.key()), new long[] {count.count()}, 0));
        }
        // Always asks for page 0, so only the first page of action counts is built.
        return table(HubAction.AdminView.SIM, state, rows, 0, extra);
    }

    /**
     * Commodities view: one row per commodity, with no extra header numbers.
     */
    public static HubPages.Built commodities(List<Commodity> all, State state, long page) {
        List<HubPage.Row> rows = new ArrayList<>();
        int index = 0;
        for (Commodity commodity : all) {
            // The two "off" flags follow their booleans directly; the two "no" flags are the
            // inverse of sells and buys.
            int flags = (commodity.buyOff() ? FLAG_BUY_OFF : 0)
                    | (commodity.sellOff() ? FLAG_SELL_OFF : 0)
                    | (commodity.sells() ? 0 : FLAG_NO_SALES)
                    | (commodity.buys() ? 0 : FLAG_NO_BUYING);
            rows.add(new HubPage.Row(
                    id("commodity", commodity.key(), index++), commodity.icon(),
                    "gui.neroeconomy.hub.admin.commodities.row", List.of(commodity.key()),
                    new long[] {
                            commodity.reference(), commodity.ask(), commodity.bid(), commodity.soldToday(),
                            commodity.boughtToday()
                    }, flags));
        }
        return table(HubAction.AdminView.COMMODITIES, state, rows, page, null);
    }

    /**
     * Stocks view: one row per stock, keyed by its name key.
     */
    public static HubPages.Built stocks(List<Stock> all, State state, long page) {
        List<HubPage.Row> rows = new ArrayList<>();
        int index = 0;
        for (Stock stock : all) {
            rows.add(new HubPage.Row(
                    id("stock", stock.nameKey(), index++), "",
                    "gui.neroeconomy.hub.admin.stocks.row", List.of(stock.nameKey()),
                    new long[] {
                            stock.price(), stock.change(), stock.splits()
                    }, (stock.halted() ? FLAG_HALTED : 0) | (stock.delisted() ? FLAG_DELISTED : 0)));
        }
        return table(HubAction.AdminView.STOCKS, state, rows, page, null);
    }

    /**
     * Houses view: one row per house, using the house name both as the id input and as the display
     * arg.
     */
    public static HubPages.Built houses(List<House> all, State state, long page) {
        List<HubPage.Row> rows = new ArrayList<>();
        int index = 0;
        for (House house : all) {
            rows.add(new HubPage.Row(
                    id("house", house.name(), index++), "",
                    "gui.neroeconomy.hub.admin.houses.row", List.of(house.name()),
                    new long[] {
                            house.capital(), house.cap(), house.paidToday(), house.receivedToday()
                    }, house.retired() ? FLAG_RETIRED : 0));
        }
        return table(HubAction.AdminView.HOUSES, state, rows, page, null);
    }

    /** The reload-check view: header bits and counters, then one row per check line. */
    public static HubPages.Built check(Check model, State state, long page) {
        // Check view: the three status bits, then the failure and overflow counts.
        Map<String, Long> extra = new LinkedHashMap<>();
        extra.put(RAN, bit(model.ran()));
        extra.put(AVAILABLE, bit(model.available()));
        extra.put(RECIPES_READABLE, bit(model.recipesReadable()));
        extra.put(FAILURES, model.failures());
        extra.put(MORE, model.more());
        // Every name in CHECK_COUNTS is sent in list order; a name missing from the model goes out
        // as 0, and names not in the list are not sent.
        for (String key : CHECK_COUNTS) {
            extra.put(key, model.counts().getOrDefault(key, 0L));
        }
        List<HubPage.Row> rows = new ArrayList<>();
        int index = 0;
        for (CheckLine line : model.lines()) {
            // Each row uses the line's own translation key, and the nums accessor hands the row a
            // copy.
            rows.add(new HubPage.Row(
                    id("check", line.key(), index), "", line.key(), line.args(), line.nums(), 0));
            index++;
        }
        return table(HubAction.AdminView.CHECK, state, rows, page, extra);
    }

    /**
     * Health view: schema numbers and the three check bits, then section labels.
     */
    public static HubPages.Built health(Health model, State state) {
        Map<String, Long> extra = new LinkedHashMap<>();
        extra.put(SCHEMA, (long) model.schema());
        extra.put(SCHEMA_WRITES, (long) model.schemaWrites());
        extra.put(CHECK_SUPPLY, bit(model.supplyOk()));
        extra.put(CHECK_ESCROW, bit(model.escrowOk()));
        extra.put(CHECK_EXCHANGE, bit(model.exchangeOk()));
        // Section labels are packed four per row.
        List<HubPage.Row> rows = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String section : model.sections()) {
            // Matches SECTION_KEY + section; unknown section names still produce a key here.
            labels.add("gui.neroeconomy.hub.admin.section." + section);
        }
        // Groups labels four per row. For example, 10 sections give rows starting at 0, 4 and 8,
        // holding 4, 4 and 2 labels.
        for (int from = 0; from < labels.size(); from += 4) {
            List<String> chunk = labels.subList(
                    from, Math.min(labels.size(), from + 4));
            rows.add(new HubPage.Row(
                    id("section", String.join(",", chunk), from), "",
                    "gui.neroeconomy.hub.admin.health.section", chunk, null, 0));
        }
        // Always page 0, so at most TABLE_ROWS rows of four labels are shown.
        return table(HubAction.AdminView.HEALTH, state, rows, 0, extra);
    }

    /**
     * Player view: built without table(), so no COUNT is sent, and it is always page 0 of 1.
     */
    public static HubPages.Built player(Player model, State state) {
        Map<String, Long> extra = header(HubAction.AdminView.PLAYER, state);
        extra.put(RESULT_AMOUNT, model.amount());
        extra.put(KNOWN, bit(model.known()));
        Map<String, String> texts = new LinkedHashMap<>();
        // RESULT is sent only when non-empty; the constructor has already turned null into "".
        if (!model.result().isEmpty()) {
            texts.put(RESULT, model.result());
        }
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, HubPages.RowRef> registry = new LinkedHashMap<>();
        // The target row appears only when the target, the row id and the typed text are all
        // present.
        if (model.target() != null && model.rowId() != null && !model.typed().isEmpty()) {
            rows.add(new HubPage.Row(
                    model.rowId(), "", "gui.neroeconomy.hub.admin.player.target",
                    List.of(model.typed()), null,
                    (model.known() ? FLAG_KNOWN : 0) | FLAG_ERASABLE));
            // The registry ties the row id to the target id, carrying only the KNOWN bit, while
            // the row itself also shows ERASABLE.
            registry.put(model.rowId(), new HubPages.RowRef(
                    HubPages.RowRef.Kind.ADMIN_TARGET, model.target(), "", model.known() ? FLAG_KNOWN : 0));
        }
        return new HubPages.Built(
                new HubPage(0, 0, HubTab.ADMIN, 0, 1, rows, extra, texts), registry);
    }
}
