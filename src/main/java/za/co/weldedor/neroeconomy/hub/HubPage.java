package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One page of hub state — what the tab shows and the row actions bind to.
 *
 * <p>{@code rows} are structured, never rendered: an id for the row's action, an icon, a title,
 * string args, numbers and flag bits. {@code numbers}/{@code keys} carry the page's header
 * stats.
 */
public record HubPage(
        int containerId,
        int revision,
        HubTab tab,
        int page,
        int pageCount,
        List<Row> rows,
        Map<String, Long> numbers,
        Map<String, String> keys,
        /**
         * Optional chart series drawn under the rows; empty when the page ships none.
         */
        long[] series) {

    /**
     * Rows per wire page. Fixed in code to bound a full page's encoded size; pagination does the
     * scaling.
     */
    public static final int MAX_ROWS = 12;

    /**
     * Structured string args per row; longer lists are cut by {@link #capped()}.
     */
    public static final int MAX_ARGS = 4;

    public static final int MAX_NUMS = 6;
    public static final int MAX_STRING = 128;
    public static final int MAX_ICON = 256;
    public static final int MAX_HEADER_NUMBERS = 40;
    public static final int MAX_HEADER_KEYS = 12;
    public static final int MAX_HEADER_NAME = 32;
    /** Longest {@link #series} a page ships; {@link #capped()} cuts longer ones. */
    public static final int MAX_SERIES = 96;

    // Advisory flag bits a row can ship.
    public static final int FLAG_A = 1;
    public static final int FLAG_B = 2;
    public static final int FLAG_C = 4;
    public static final int FLAG_D = 8;

    /**
     * Normalises input: a null tab becomes WALLET, page is at least 0 and pageCount at least 1.
     * Lists and maps are copied, and the maps keep insertion order, which decides what capped()
     * keeps.
     */
    public HubPage {
        if (tab == null) {
            tab = HubTab.WALLET;
        }
        page = Math.max(0, page);
        pageCount = Math.max(1, pageCount);
        rows = rows == null ? List.of() : List.copyOf(rows);
        numbers = numbers == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(numbers));
        keys = keys == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(keys));
        // Cloned on the way in and on the way out (series()), so neither the caller's array nor a
        // reader can change a page.
        series = series == null ? new long[] {} : series.clone();
    }

    /** No series shipped — the common case; a tab draws one only if its page set it. */
    public HubPage(
            int containerId,
            int revision,
            HubTab tab,
            int page,
            int pageCount,
            List<Row> rows,
            Map<String, Long> numbers,
            Map<String, String> keys) {
        this(containerId, revision, tab, page, pageCount, rows, numbers, keys, null);
    }

    /** A blank placeholder shown before a real page arrives. */
    public static HubPage empty(int containerId, HubTab tab) {
        return new HubPage(containerId, 0, tab, 0, 1, List.of(), Map.of(), Map.of());
    }

    @Override
    public long[] series() {
        return series.clone();
    }

    public HubPage withSeries(long[] next) {
        return new HubPage(containerId, revision, tab, page, pageCount, rows, numbers, keys, next);
    }

    /**
     * Overridden because a record compares arrays by reference; series is compared by content.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof HubPage that
                && containerId == that.containerId
                && revision == that.revision
                && tab == that.tab
                && page == that.page
                && pageCount == that.pageCount
                && rows.equals(that.rows)
                && numbers.equals(that.numbers)
                && keys.equals(that.keys)
                && Arrays.equals(series, that.series);
    }

    @Override
    public int hashCode() {
        // Hashes series by content, to agree with equals.
        return ((((containerId * 31 + revision) * 31 + tab.hashCode()) * 31 + page) * 31 + pageCount) * 31
                + rows.hashCode() * 7
                + numbers.hashCode() * 3
                + keys.hashCode()
                + Arrays.hashCode(series);
    }

    /**
     * One scannable row. {@code id} is what a row action refers back to; {@code nums} carry raw
     * quantities.
     */
    public record Row(
            UUID id,
            String icon,
            String title,
            List<String> args,
            /**
             * Raw numbers (amounts, counts, timestamps as millis), exact.
             */
            long[] nums,
            int flags) {

        public Row {
            if (id == null) {
                id = new UUID(0L, 0L);
            }
            icon = icon == null ? "" : icon;
            title = title == null ? "" : title;
            args = args == null ? List.of() : List.copyOf(args);
            nums = nums == null ? new long[] {} : nums.clone();
        }

        /**
         * {@code nums[i]}, or {@code 0} for a slot this row left unset.
         */
        public long num(int index) {
            // Any index outside the array, negative included, reads as 0.
            return index >= 0 && index < nums.length ? nums[index] : 0L;
        }

        /**
         * {@code args[i]}, or empty for an arg this row left unset.
         */
        public String arg(int index) {
            return index >= 0 && index < args.size() ? args.get(index) : "";
        }

        /**
         * Whether advisory flag bit {@code bit} (one of {@link HubPage#FLAG_A}..{@link HubPage#FLAG_D})
         * is set.
         */
        public boolean flag(int bit) {
            // With a mask of several bits this is true when any one of them is set.
            return (flags & bit) != 0;
        }

        public long[] nums() {
            return nums.clone();
        }

        @Override
        public boolean equals(Object other) {
            // Same reason as the page: nums is compared by content, not by reference.
            return other instanceof Row that
                    && id.equals(that.id)
                    && icon.equals(that.icon)
                    && title.equals(that.title)
                    && args.equals(that.args)
                    && Arrays.equals(nums, that.nums)
                    && flags == that.flags;
        }

        @Override
        public int hashCode() {
            return (((id.hashCode() * 31 + icon.hashCode()) * 31 + title.hashCode()) * 31 + args.hashCode())
                    + Arrays.hashCode(nums) * 7
                    + flags;
        }

        Row capped() {
            // Keeps the first MAX_ARGS args in order, each clipped to MAX_STRING.
            List<String> kept = new ArrayList<>(Math.min(MAX_ARGS, args.size()));
            for (int i = 0; i < args.size() && kept.size() < MAX_ARGS; i++) {
                kept.add(clip(args.get(i), MAX_STRING));
            }
            return new Row(
                    id,
                    clip(icon, MAX_ICON),
                    clip(title, MAX_STRING),
                    kept,
                    Arrays.copyOf(nums, Math.min(MAX_NUMS, nums.length)),
                    flags);
        }
    }

    public long number(String name, long fallback) {
        Long value = numbers.get(name);
        return value == null ? fallback : value;
    }

    public String key(String name) {
        String value = keys.get(name);
        return value == null ? "" : value;
    }

    /** Re-stamps the page with a container id and revision. */
    public HubPage at(int nextContainerId, int nextRevision) {
        return new HubPage(nextContainerId, nextRevision, tab, page, pageCount, rows, numbers, keys, series);
    }

    /**
     * Enforces {@link #MAX_ROWS} and the arg, string, header and series ceilings, so oversized
     * content is clipped rather than making the whole page fail to encode.
     */
    public HubPage capped() {
        // Keeps the first MAX_ROWS rows in order; anything past them has to come from another
        // page.
        List<Row> kept = new ArrayList<>(Math.min(MAX_ROWS, rows.size()));
        for (int i = 0; i < rows.size() && kept.size() < MAX_ROWS; i++) {
            kept.add(rows.get(i).capped());
        }

        Map<String, Long> nums = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : numbers.entrySet()) {
            // Entries with a null name or value are skipped and do not count toward the cap.
            if (nums.size() >= MAX_HEADER_NUMBERS) {
                break;
            }
            if (e.getKey() != null && e.getValue() != null) {
                // Two names that share their first MAX_HEADER_NAME chars clip to one key, and the
                // later value wins, so the map may hold fewer entries.
                nums.put(clip(e.getKey(), MAX_HEADER_NAME), e.getValue());
            }
        }

        Map<String, String> hdr = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : keys.entrySet()) {
            if (hdr.size() >= MAX_HEADER_KEYS) {
                break;
            }
            if (e.getKey() != null && e.getValue() != null) {
                hdr.put(clip(e.getKey(), MAX_HEADER_NAME), clip(e.getValue(), MAX_STRING));
            }
        }

        return new HubPage(
                containerId,
                revision,
                tab,
                page,
                pageCount,
                kept,
                nums,
                hdr,
                Arrays.copyOf(series, Math.min(MAX_SERIES, series.length)));
    }

    /**
     * Clips to at most {@code max} chars; {@code null} becomes empty.
     */
    public static String clip(String value, int max) {
        if (value == null) {
            return "";
        }
        // A negative max gives an empty string instead of throwing.
        return value.length() <= max ? value : value.substring(0, Math.max(0, max));
    }

    /**
     * How many {@code perPage}-sized wire pages {@code total} entries occupy, never below one,
     * saturating at {@link Integer#MAX_VALUE}.
     */
    public static int pages(long total, int perPage) {
        if (perPage <= 0 || total <= 0) {
            return 1;
        }
        // Ceiling division done in long: 25 entries at 12 per page gives (25 + 11) / 12 = 3.
        return (int) Math.min(Integer.MAX_VALUE, (total + perPage - 1) / perPage);
    }

    /**
     * Clamps a requested page into the real range.
     */
    public static int clampPage(long requested, int pageCount) {
        // Requesting page 7 of 3 gives 2, a negative request gives 0, and a pageCount of 0 is
        // treated as 1.
        return (int) Math.max(0, Math.min(Math.max(1, pageCount) - 1, requested));
    }
}
