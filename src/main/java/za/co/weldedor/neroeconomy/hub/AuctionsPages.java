package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Pure planner for the Auctions tab: live lots. */
public final class AuctionsPages {

    /**
     * Every lot row uses this key, and its one argument is the lot's house key; an empty house key
     * clears the house flag bit.
     */
    public static final String ROW = "gui.neroeconomy.hub.auctions.row";

    public static final List<String> KEYS = List.of(ROW);

    /**
     * Lots per page: page index 1 shows lots 6 to 11.
     */
    public static final int AUCTION_ROWS = 6;

    // Longest run and largest lot, carried for the posting step so the client
    // does not hard-code the auction limits.
    public static final String MAX_MINUTES = "max_minutes";

    /**
     * 10080 minutes is seven days (7 × 24 × 60).
     */
    public static final int LONGEST_MINUTES = 10080;

    public static final String MAX_QUANTITY = "max_quantity";

    /**
     * Sent as MAX_QUANTITY, so the client limits quantity without holding its own copy.
     */
    public static final int MOST_PER_LOT = 64;

    // View carried first, matching HubAction.AuctionsView.ordinal().
    public static final String VIEW = "view";

    public static final String FEE_BPS = "fee_bps";

    public static final String INCREMENT = "increment";

    public static final String OPEN_MINE = "open_mine";

    public static final String MAX_AUCTIONS = "max_auctions";

    public static final String ORBIT     = "orbit";

    // Row flag bits.
    public static final int FLAG_HOUSE = 1;

    public static final int FLAG_MINE = 2;

    public static final int FLAG_LEADING = 4;

    public static final int FLAG_ORBIT = 8;

    /** One live lot shaped for a feed row. Data values carry
     *  {count, highest bid, minimum next bid, time left (ms)}; the house key
     *  is the row's only argument. */
    public record AuctionLine(UUID id, String item, long count, String houseKey,
            long highestBid, long minimumNext, long leftMillis,
            boolean mine, boolean leading, boolean interplanetary) { }

    /** Everything the Auctions tab needs: the view, the lots, the fee and
     *  increment, how many lots this player has open (openMine against
     *  maxAuctions), and whether orbit is available. */
    public record AuctionsView(HubAction.AuctionsView view, List<AuctionLine> auctions,
            long feeBasisPoints, int incrementPercent,
            int openMine, int maxAuctions, boolean orbit) {
        /**
         * A null list becomes empty. The copy keeps later changes to the caller's list off the
         * view, and List.copyOf throws on null elements.
         */
        public AuctionsView {
            auctions = auctions == null ? List.of() : List.copyOf(auctions);
        }
    }

    private AuctionsPages() { }

    /**
     * The CREATE view gets no rows and a single page 0. The other views page the lots with the
     * index clamped by HubPage.clampPage. The numbers map is filled for every view.
     */
    public static HubPages.Built build(AuctionsView view, long requestedPage) {
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, HubPages.RowRef> refs = new LinkedHashMap<>();
        int totalPages = 1;
        int currentPage = 0;
        if (view.view() != HubAction.AuctionsView.CREATE) {
            List<AuctionLine> lots = view.auctions();
            totalPages = HubPage.pages(lots.size(), AUCTION_ROWS);
            currentPage = HubPage.clampPage(requestedPage, totalPages);
            int start = currentPage * AUCTION_ROWS;
            int end = Math.min(lots.size(), start + AUCTION_ROWS);
            // Capping the start at the list size keeps subList from throwing when start falls past
            // the end, including on an empty list; the slice is then empty.
            for (AuctionLine a : lots.subList(Math.min(lots.size(), start), end)) {
                int flags = (a.houseKey().isEmpty() ? 0 : FLAG_HOUSE) | (a.mine() ? FLAG_MINE : 0) | (a.leading() ? FLAG_LEADING : 0) | (a.interplanetary() ? FLAG_ORBIT : 0);
                rows.add(new HubPage.Row(a.id(), a.item(), ROW, List.of(a.houseKey()),
                        new long[] { a.count(), a.highestBid(), a.minimumNext(),
                                a.leftMillis() }, flags));
                // Refs are keyed by lot id, so a repeated id keeps only its last ref while both
                // rows stay.
                refs.put(a.id(), new HubPages.RowRef(HubPages.RowRef.Kind.AUCTION,
                        a.id(), a.item(), 0));
            }
        }
        Map<String, Long> numbers = new LinkedHashMap<>();
        // Sent as an ordinal, so reordering HubAction.AuctionsView changes what the client reads.
        numbers.put(VIEW, (long) view.view().ordinal());
        numbers.put(FEE_BPS, view.feeBasisPoints());
        numbers.put(INCREMENT, (long) view.incrementPercent());
        numbers.put(OPEN_MINE, (long) view.openMine());
        numbers.put(MAX_AUCTIONS, (long) view.maxAuctions());
        // Booleans travel as 1 or 0 because the map holds only longs.
        numbers.put(ORBIT, view.orbit() ? 1L : 0L);
        numbers.put(MAX_MINUTES, (long) LONGEST_MINUTES);
        numbers.put(MAX_QUANTITY, (long) MOST_PER_LOT);
        return new HubPages.Built(new HubPage(0, 0, HubTab.AUCTIONS, currentPage,
                totalPages, rows, numbers, Map.of()), refs);
    }
}
