package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Data shown to the holder.
 *
 * One row per category, in the fixed order of KEYS, each carrying that category's
 * count; the key itself names the category, so the feed never carries words.
 */
public final class DataPages {

    /** Page number set to 1 to mark the page as the Data page. */
    public static final String MY_DATA = "my_data";

    private static final String PREFIX = "gui.neroeconomy.hub.data.";

    public static final String HISTORY = PREFIX + "history";

    public static final String OPT_OUT = PREFIX + "opt_out";

    public static final String WAITING = PREFIX + "waiting";

    public static final String VAULT = PREFIX + "vault";

    public static final String ORDERS = PREFIX + "orders";

    public static final String RULES = PREFIX + "rules";

    public static final String SHOPS = PREFIX + "shops";

    public static final String OFFERS = PREFIX + "offers";

    public static final String JOBS = PREFIX + "jobs";

    public static final String AUCTIONS = PREFIX + "auctions";

    public static final String HOLDINGS = PREFIX + "holdings";

    public static final String PRACTICE = PREFIX + "practice";

    /**
     * This order fixes both row order and the synthetic row ids, so reordering it renumbers every
     * row.
     */
    public static final List<String> KEYS = List.of(
            HISTORY, OPT_OUT, WAITING, VAULT, ORDERS, RULES,
            SHOPS, OFFERS, JOBS, AUCTIONS, HOLDINGS, PRACTICE);

    /** A category count for one detail row. */
    public record DataLine(String key, long count) { }

    private DataPages() { }

    /** Plans one row per category in KEYS order; unknown keys are ignored,
     *  missing categories count zero and negative counts clamp to zero. */
    public static HubPages.Built build(List<DataLine> data) {
        Map<String, Long> byKey = new LinkedHashMap<>();
        if (data != null) {
            for (DataLine line : data) {
                // Unknown keys and null lines are dropped. A repeated key keeps its last count,
                // and a negative count is stored as 0.
                if (line != null && KEYS.contains(line.key())) {
                    byKey.put(line.key(), Math.max(0L, line.count()));
                }
            }
        }
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, HubPages.RowRef> refs = new LinkedHashMap<>();
        // Synthetic ids, numbered from 1 in category order.
        int category = 0;
        for (String key : KEYS) {
            // Ids run 1 to 12 in KEYS order: HISTORY gets 1 and PRACTICE 12. They cannot clash
            // with each other, since each is built from a distinct counter.
            UUID id = new UUID(0, ++category);
            rows.add(new HubPage.Row(id, "", key, List.of(),
                    new long[] { byKey.getOrDefault(key, 0L) }, 0));
            // Data rows carry no target id, only the DATA kind.
            refs.put(id, new HubPages.RowRef(HubPages.RowRef.Kind.DATA, null, "", 0));
        }
        Map<String, Long> numbers = new LinkedHashMap<>();
        numbers.put(MY_DATA, 1L);
        // Always one page (index 0 of 1) on the WALLET tab; MY_DATA set to 1 tells it apart from
        // the wallet's own page.
        return new HubPages.Built(new HubPage(0, 0, HubTab.WALLET, 0, 1, rows, numbers, Map.of()), refs);
    }
}
