/*
 * Turns the shop lines from HubShops into one page of hub rows, six per page. Each row packs the
 * shop's coordinates, stock, price and idle days into numbers and its state into bit flags. It
 * also maps each row id to a reference that holds the shop's location, which the row actions later
 * use to find the shop again.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pure paging for the player's shops tab (one screen's keyspace). Shops are server-side
 * BlockEntities, so supply-side truth comes in as {@link ShopView}; a shop in an unloaded chunk
 * contributes its ledger snapshot with {@code loaded=false}.
 */
public final class ShopPages {

    public static final int SHOP_ROWS = 6;

    public static final String MAX_IDLE = "max_idle";

    public static final String COUNT = "count";

    public static final String ROW = "gui.neroeconomy.hub.shop.row";

    public static final String EMPTY_ICON = "neroeconomy:player_shop";

    public static final List<String> KEYS = List.of(ROW);

    /**
     * Flag bits are ORed into a row's flags field; a loaded, empty shop in reach gives 1 | 2 | 4 =
     * 7.
     */
    public static final int FLAG_IN_REACH = 1;

    public static final int FLAG_LOADED = 2;

    public static final int FLAG_EMPTY = 4;

    public static final int FLAG_LISTED = 8;

    private ShopPages() {
    }

    public record ShopLine(String location, String item, String dimension, long x, long y, long z, long stock,
            long price, long idleDays, boolean inReach, boolean loaded, boolean listed) {

        /**
         * Builds a line with the map-listing flag set to false.
         */
        public ShopLine(String location, String item, String dimension, long x, long y, long z, long stock,
                long price, long idleDays, boolean inReach, boolean loaded) {
            this(location, item, dimension, x, y, z, stock, price, idleDays, inReach, loaded, false);
        }
    }

    public record ShopView(List<ShopLine> shops, int maxIdleDays) {
        public ShopView {
            // A null list becomes empty; List.copyOf also rejects null elements and keeps the view
            // unaffected by later changes to the caller's list.
            shops = shops == null ? List.of() : List.copyOf(shops);
        }
    }

    /**
     * Row id built from the location alone, with a null location treated as an empty one.
     */
    public static UUID shopId(String location) {
        return HubPages.lineId("shop", location == null ? "" : location, 0, 0);
    }

    /** Renders one shops page. */
    public static HubPages.Built build(ShopView view, long requestedPage) {
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, HubPages.RowRef> refs = new LinkedHashMap<>();
        List<ShopLine> lines = view.shops();
        int pages = HubPage.pages(lines.size(), SHOP_ROWS);
        int page = HubPage.clampPage(requestedPage, pages);
        // Both subList bounds are capped at the list size, so a page past the end yields no rows
        // instead of throwing; with 8 lines, page 1 covers indexes 6 to 7.
        int from = page * SHOP_ROWS;
        for (ShopLine line : lines.subList(Math.min(lines.size(), from),
                Math.min(lines.size(), from + SHOP_ROWS))) {
            UUID id = shopId(line.location());
            // A shop with no listing has an empty item; it is shown with the generic shop icon and
            // the empty flag.
            boolean empty = line.item() == null || line.item().isEmpty();
            int flags = (line.inReach() ? FLAG_IN_REACH : 0)
                    | (line.loaded() ? FLAG_LOADED : 0)
                    | (empty ? FLAG_EMPTY : 0)
                    | (line.listed() ? FLAG_LISTED : 0);
            rows.add(new HubPage.Row(id, empty ? EMPTY_ICON : line.item(), ROW,
                    List.of(line.dimension()),
                    new long[]{line.x(), line.y(), line.z(), line.stock(), line.price(), line.idleDays()},
                    flags));
            refs.put(id, new HubPages.RowRef(HubPages.RowRef.Kind.PLAYER_SHOP, null, line.location(), 0));
        }
        Map<String, Long> numbers = new LinkedHashMap<>();
        numbers.put(MAX_IDLE, (long) view.maxIdleDays());
        // COUNT is the total number of shops, not just the rows on this page.
        numbers.put(COUNT, (long) lines.size());
        return new HubPages.Built(new HubPage(0, 0, HubTab.SHOP, page, pages, rows, numbers, Map.of()), refs);
    }
}
