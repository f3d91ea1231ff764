package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The investment tab's page encoder: products, bond terms, holdings, bonds, the chart, and the
 * order preview, each as {@link HubPage.Row}s plus named numbers and keys.
 */
public final class InvestPages {
    private InvestPages() {}

    // --- presentation sizes -----------------------------------------------------------------

    /** Product rows a page shows. */
    public static final int PRODUCT_ROWS = 8;
    /**
     * Portfolio rows a page shows, holdings and bonds counted together.
     */
    public static final int PORTFOLIO_ROWS = 6;
    /** The chart a view ships: recent readings plus sampled daily history. */
    public static final int CHART_RECENT = 48;
    /**
     * Most daily readings a chart ships after thinning.
     */
    public static final int CHART_DAILY = 30;

    // --- Page keys ---------------------------------------------------------------------------

    public static final String PRACTICE = "practice";
    public static final String VIEW = "view";
    public static final String PLAY_BALANCE = "play_balance";
    public static final String CAN_RESET = "can_reset";
    public static final String EXCHANGE_ON = "exchange_on";

    // Picked-instrument facts.
    public static final String PICKED = "picked";
    public static final String PICK_BOND = "pick_bond";
    public static final String PICK_INDEX = "pick_index";
    public static final String CHART_RECENT_COUNT = "chart_recent";
    public static final String CHART_SPLIT = "chart_split";
    public static final String CHART_HALTED = "chart_halted";

    // The order preview.
    public static final String Q_FOR = "q_for";
    public static final String Q_OK = "q_ok";
    public static final String Q_ASKED = "q_asked";
    public static final String Q_UNITS = "q_units";
    public static final String Q_UNIT = "q_unit";
    public static final String Q_TOTAL = "q_total";
    public static final String Q_FEE = "q_fee";
    public static final String Q_NET = "q_net";
    public static final String Q_COST = "q_cost";
    public static final String Q_GAIN = "q_gain";
    public static final String Q_PAYABLE = "q_payable";
    public static final String Q_FORFEIT = "q_forfeit";
    public static final String Q_LOSS = "q_loss";
    public static final String Q_SELLABLE = "q_sellable";
    public static final String Q_WAIT = "q_wait";
    public static final String Q_REDUCED = "q_reduced";

    // The outlook, and the portfolio totals.
    public static final String O_SHOWN = "o_shown";
    public static final String O_BAD = "o_bad";
    public static final String O_TYPICAL = "o_typical";
    public static final String O_GOOD = "o_good";
    public static final String O_DAYS = "o_days";
    public static final String P_COST = "p_cost";
    public static final String P_VALUE = "p_value";
    public static final String P_DIFFERENCE = "p_diff";
    public static final String P_BONDS = "p_bonds";
    public static final String P_INVESTED = "p_invested";
    public static final String P_LIMIT = "p_limit";
    public static final String P_LAST_DIVIDEND = "p_last_div";
    public static final String P_DIVIDEND_PERCENT = "p_div_pct";
    public static final String P_DIVIDEND_SCALED = "p_div_scaled";

    public static final String BANNER = "banner";
    public static final String PICK_NAME = "pick_name";
    public static final String PICK_RISK = "pick_risk";
    public static final String PICK_STATUS = "pick_status";
    public static final String Q_REASON = "q_reason";

    // --- lang bundle -------------------------------------------------------------------------

    /** Banner shown in practice mode. */
    public static final String PRACTICE_BANNER = "gui.neroeconomy.hub.invest.practice_banner";
    public static final String BOND_ROW = "gui.neroeconomy.hub.invest.bond_row";

    /** Every lang key this page defines. */
    public static final List<String> KEYS = List.of(
            PRACTICE_BANNER,
            BOND_ROW
    );

    // --- row flags and problem bits ----------------------------------------------------------

    /** A product row that is an index. */
    public static final int FLAG_INDEX = 1;
    /** A bond row. */
    public static final int FLAG_BOND = 2;
    /** A row carrying a status line. */
    public static final int FLAG_STOPPED = 4;
    /** A matured bond. */
    public static final int FLAG_MATURED = 8;

    // --- wire records ------------------------------------------------------------------------

    /** One buyable product. */
    public record ProductLine(String id, String nameKey, String riskKey, String statusKey, boolean index,
                              long askCents, long bidCents, int dayChangeBasisPoints, int dividendBasisPoints) {}

    /** The fixed bond terms on offer. */
    public record BondTermLine(String term, String nameKey, String riskKey, int days, int rateBasisPoints) {}

    /** One product the player holds. */
    public record HoldingLine(String stockId, String nameKey, String statusKey, long units, long cost,
                              long value, long difference, long sellableUnits, long waitMillis, long bidCents) {}

    /** One bond on the books. */
    public record BondLine(UUID id, String nameKey, int days, long principal, long interest,
                           long leftMillis, boolean matured) {}

    /** The portfolio's headline figures. */
    public record Totals(long cost, long value, long difference, long bondPrincipal, long invested,
                         long limit, long lastDividend, int dividendPercent, boolean dividendScaled) {}

    /** The instrument a chart and an order preview concern. */
    public record Picked(String id, String nameKey, String riskKey, String statusKey, boolean bond, boolean index) {}

    /**
     * The chart: the recent readings, the daily history, and the index in the daily history at
     * which it hands off to the recent one.
     */
    public record Chart(long[] recent, long[] daily, int splitDay, boolean halted) {}

    /** The player's order in progress, as priced for the preview. */
    public record Quote(HubAction action, boolean ok, String reasonKey, long asked, long units,
                        long unitCents, long total, long fee, long net, long cost, long gain,
                        long payable, long forfeit, long loss, long sellable, long waitMillis, boolean reduced) {}

    /** A bond's possible outcomes. */
    public record Outlook(long bad, long typical, long good, int days) {}

    /** Everything one investment page is built from. */
    public record InvestView(boolean practice, HubAction.InvestView view, boolean exchangeOn,
                             List<ProductLine> products, List<BondTermLine> bondTerms,
                             List<HoldingLine> holdings, List<BondLine> bonds, Totals totals, long playBalance,
                             boolean canReset, Picked picked, Chart chart, Quote quote, Outlook outlook) {
        /**
         * Null lists become empty and the rest are copied, so build can call size() and get()
         * without null checks, and later edits to the caller's lists do not show. List.copyOf
         * throws on a null element.
         */
        public InvestView {
            products = products == null ? List.of() : List.copyOf(products);
            bondTerms = bondTerms == null ? List.of() : List.copyOf(bondTerms);
            holdings = holdings == null ? List.of() : List.copyOf(holdings);
            bonds = bonds == null ? List.of() : List.copyOf(bonds);
        }
    }

    // --- stable row ids ----------------------------------------------------------------------

    /** A stable row id for a product line of the given kind. */
    public static UUID productId(String kind, String id) {
        // A null id is treated as "", so every null-id line of one kind gets the same row id.
        return HubPages.lineId(kind, id == null ? "" : id, 0, 0);
    }

    // --- building ----------------------------------------------------------------------------

    /** Pages {@code view} down to a flat {@link HubPage}, rows and named numbers alike. */
    public static HubPages.Built build(InvestView view, long requestedPage) {
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, HubPages.RowRef> refs = new LinkedHashMap<>();

        int pages;
        int page;
        if (view.view() == HubAction.InvestView.PORTFOLIO) {
            // Holdings first, bonds after them.
            int total = view.holdings().size() + view.bonds().size();
            pages = HubPage.pages(total, PORTFOLIO_ROWS);
            page = HubPage.clampPage(requestedPage, pages);
            int from = page * PORTFOLIO_ROWS;
            // Portfolio rows count holdings first (indices 0 to h-1), then bonds, so one page can
            // mix both. With 4 holdings, 5 bonds and 6 rows a page, page 1 starts at index 6 and
            // shows bonds 2 to 4.
            for (int index = from; index < Math.min(total, from + PORTFOLIO_ROWS); index++) {
                if (index < view.holdings().size()) {
                    HoldingLine ln = view.holdings().get(index);
                    UUID id = productId("holding", ln.stockId());
                    List<String> args = new ArrayList<>();
                    args.add(ln.statusKey());
                    // statusKey must be non-null. An empty key means no status line and no
                    // FLAG_STOPPED.
                    rows.add(new HubPage.Row(id, "", ln.nameKey(), args,
                            new long[]{ln.units(), ln.cost(), ln.value(), ln.difference(), ln.sellableUnits(), ln.waitMillis()},
                            ln.statusKey().isEmpty() ? 0 : FLAG_STOPPED));
                    refs.put(id, new HubPages.RowRef(HubPages.RowRef.Kind.HOLDING, null, ln.stockId(), 0));
                } else {
                    BondLine ln = view.bonds().get(index - view.holdings().size());
                    // A held bond uses its own UUID as its row id, not a productId.
                    rows.add(new HubPage.Row(ln.id(), "", ln.nameKey(), List.of(),
                            new long[]{ln.principal(), ln.interest(), ln.leftMillis(), ln.days()},
                            FLAG_BOND | (ln.matured() ? FLAG_MATURED : 0)));
                    refs.put(ln.id(), new HubPages.RowRef(HubPages.RowRef.Kind.BOND, ln.id(), "", 0));
                }
            }
        } else {
            int total = view.products().size() + view.bondTerms().size();
            pages = HubPage.pages(total, PRODUCT_ROWS);
            page = HubPage.clampPage(requestedPage, pages);
            int from = page * PRODUCT_ROWS;
            for (int index = from; index < Math.min(total, from + PRODUCT_ROWS); index++) {
                if (index < view.products().size()) {
                    ProductLine ln = view.products().get(index);
                    UUID id = productId("stock", ln.id());
                    // The spread is worked out here so the card needs no maths.
                    rows.add(new HubPage.Row(id, "", ln.nameKey(), List.of(ln.riskKey(), ln.statusKey()),
                            new long[]{ln.askCents(), ln.bidCents(),
                                    Math.max(0, ln.askCents() - ln.bidCents()),
                                    ln.dayChangeBasisPoints(), ln.dividendBasisPoints()},
                            (ln.index() ? FLAG_INDEX : 0) | (ln.statusKey().isEmpty() ? 0 : FLAG_STOPPED)));
                    refs.put(id, new HubPages.RowRef(HubPages.RowRef.Kind.STOCK, null, ln.id(), 0));
                } else {
                    BondTermLine ln = view.bondTerms().get(index - view.products().size());
                    UUID id = productId("bond", ln.term());
                    rows.add(new HubPage.Row(id, "", ln.nameKey(), List.of(ln.riskKey()),
                            new long[]{ln.rateBasisPoints(), ln.days()}, FLAG_BOND));
                    refs.put(id, new HubPages.RowRef(HubPages.RowRef.Kind.BOND_TERM, null, ln.term(), 0));
                }
            }
        }

        Map<String, Long> numbers = new LinkedHashMap<>();
        Map<String, String> keys = new LinkedHashMap<>();

        numbers.put(PRACTICE, view.practice() ? 1L : 0L);
        if (view.practice()) {
            keys.put(BANNER, PRACTICE_BANNER);
        }
        // The ordinal goes on the wire, so reordering HubAction.InvestView constants changes what
        // a reader decodes.
        numbers.put(VIEW, (long) view.view().ordinal());
        numbers.put(EXCHANGE_ON, view.exchangeOn() ? 1L : 0L);
        // Outside practice mode the play balance and the reset option are always sent as 0.
        numbers.put(PLAY_BALANCE, view.practice() ? view.playBalance() : 0L);
        numbers.put(CAN_RESET, view.practice() && view.canReset() ? 1L : 0L);

        long[] series = null;
        if (view.view() == HubAction.InvestView.PORTFOLIO) {
            Totals totals = view.totals();
            // With no totals the p_ keys are left out entirely, not sent as zero.
            if (totals != null) {
                numbers.put(P_COST, totals.cost());
                numbers.put(P_VALUE, totals.value());
                numbers.put(P_DIFFERENCE, totals.difference());
                numbers.put(P_BONDS, totals.bondPrincipal());
                numbers.put(P_INVESTED, totals.invested());
                numbers.put(P_LIMIT, totals.limit());
                numbers.put(P_LAST_DIVIDEND, totals.lastDividend());
                numbers.put(P_DIVIDEND_PERCENT, (long) totals.dividendPercent());
                numbers.put(P_DIVIDEND_SCALED, totals.dividendScaled() ? 1L : 0L);
            }
        } else {
            Picked picked = view.picked();
            // Outside the portfolio, the picked flag is always present, so a reader can tell
            // "nothing picked" apart from a missing key.
            numbers.put(PICKED, picked == null ? 0L : 1L);
            if (picked != null) {
                numbers.put(PICK_BOND, picked.bond() ? 1L : 0L);
                numbers.put(PICK_INDEX, picked.index() ? 1L : 0L);
                keys.put(PICK_NAME, picked.nameKey());
                keys.put(PICK_RISK, picked.riskKey());
                // statusKey must be non-null. An empty key leaves pick_status out.
                if (!picked.statusKey().isEmpty()) {
                    keys.put(PICK_STATUS, picked.statusKey());
                }
            }
            Chart chart = view.chart();
            // The recent count rides alongside the series so the two ranges can be told apart.
            if (picked != null && chart != null) {
                long[] recent = thin(chart.recent(), CHART_RECENT);
                long[] daily = thin(chart.daily(), CHART_DAILY);
                series = new long[recent.length + daily.length];
                System.arraycopy(recent, 0, series, 0, recent.length);
                System.arraycopy(daily, 0, series, recent.length, daily.length);
                numbers.put(CHART_RECENT_COUNT, (long) recent.length);
                // Map the handoff index onto the evenly sampled copy; -1 when it falls
                // outside the shipped daily copy.
                int dailyDays = chart.daily().length;
                // Worked example: 90 daily readings thinned to 30, with splitDay 80, give 80 * 29
                // / 89 = 26. With splitDay 95 the day is outside the history and is sent as -1.
                int split = chart.splitDay() < 0 || chart.splitDay() >= dailyDays ? -1
                        : dailyDays > daily.length
                        ? (int) ((long) chart.splitDay() * (daily.length - 1) / (dailyDays - 1))
                        : chart.splitDay();
                numbers.put(CHART_SPLIT, split >= 0 && split < daily.length ? (long) split : -1L);
                numbers.put(CHART_HALTED, chart.halted() ? 1L : 0L);
            }
            Outlook outlook = view.outlook();
            numbers.put(O_SHOWN, outlook == null ? 0L : 1L);
            if (outlook != null) {
                numbers.put(O_BAD, outlook.bad());
                numbers.put(O_TYPICAL, outlook.typical());
                numbers.put(O_GOOD, outlook.good());
                numbers.put(O_DAYS, (long) outlook.days());
            }
        }
        // The quote is written for both views.
        putQuote(view.quote(), numbers, keys);

        HubPage built = new HubPage(0, 0, HubTab.INVEST, page, pages, rows, numbers, keys, series);
        return new HubPages.Built(built, refs);
    }

    private static void putQuote(Quote quote, Map<String, Long> numbers, Map<String, String> keys) {
        // A quote without an action adds no q_ keys at all.
        if (quote == null || quote.action() == null) {
            return;
        }
        numbers.put(Q_FOR, (long) quote.action().ordinal());
        numbers.put(Q_OK, quote.ok() ? 1L : 0L);
        numbers.put(Q_ASKED, quote.asked());
        numbers.put(Q_UNITS, quote.units());
        numbers.put(Q_UNIT, quote.unitCents());
        numbers.put(Q_TOTAL, quote.total());
        numbers.put(Q_FEE, quote.fee());
        numbers.put(Q_NET, quote.net());
        numbers.put(Q_COST, quote.cost());
        numbers.put(Q_GAIN, quote.gain());
        numbers.put(Q_PAYABLE, quote.payable());
        numbers.put(Q_FORFEIT, quote.forfeit());
        numbers.put(Q_LOSS, quote.loss());
        numbers.put(Q_SELLABLE, quote.sellable());
        numbers.put(Q_WAIT, quote.waitMillis());
        numbers.put(Q_REDUCED, quote.reduced() ? 1L : 0L);
        // A null or empty reason key is left out, not sent empty.
        if (quote.reasonKey() != null && !quote.reasonKey().isEmpty()) {
            keys.put(Q_REASON, quote.reasonKey());
        }
    }

    /** Thins {@code all} to at most {@code max} readings, evenly and keeping both ends. */
    public static long[] thin(long[] all, int max) {
        // Null input, empty input or a non-positive max all give an empty array.
        if (all == null || all.length == 0 || max <= 0) {
            return new long[0];
        }
        if (all.length <= max) {
            // A clone, so the caller's array is never shared with the result.
            return all.clone();
        }
        long[] out = new long[max];
        for (int i = 0; i < max; i++) {
            // The last cell always lands on the final reading.
            long at = (long) (all.length - 1) * i / (max - 1);
            out[i] = all[(int) at];
        }
        return out;
    }

    /**
     * The index of {@code day} in a daily series of {@code dailyLength} entries ending on
     * {@code today}, or {@code -1} when it falls outside it.
     *
     * @param dailyLength the length of the series
     * @param today       the day the series ends on
     * @param day         the day to locate
     */
    public static int dayIndex(int dailyLength, long today, long day) {
        // Negative days and days after today are rejected. Day equal to today maps to the last
        // index.
        if (dailyLength <= 0 || day < 0 || day > today) {
            return -1;
        }
        // One entry per day, the last one being today.
        long index = (dailyLength - 1L) - (today - day);
        // The index is at most dailyLength - 1, so the cast fits an int.
        return index < 0 ? -1 : (int) index;
    }
}
