package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Encodes the jobs tab: job rows a page at a time, plus the page's named numbers. */
public final class JobsPages {
    private JobsPages() {}

    /** Job rows a page lays out. */
    public static final int JOB_ROWS = 6;

    // --- Page keys ---------------------------------------------------------------------------

    public static final String VIEW = "view";
    public static final String OPEN_MINE = "open_mine";
    public static final String MAX_JOBS = "max_jobs";
    public static final String HOURS = "hours";
    /** Whether player bounties are enabled. */
    public static final String PLAYER_BOUNTIES = "player_bounties";
    /** Where the player is standing, for the "here" delivery shortcut. */
    public static final String HERE_X = "here_x";
    public static final String HERE_Y = "here_y";
    public static final String HERE_Z = "here_z";
    public static final String HERE_DIMENSION = "here_dim";

    // --- row flags and problem bits ----------------------------------------------------------

    /** The job belongs to a house. */
    public static final int FLAG_HOUSE = 0x1;
    /** The job is yours. */
    public static final int FLAG_MINE = 0x2;
    /** You hold the job's claim. */
    public static final int FLAG_CLAIMED_BY_ME = 0x4;
    /** The job's target is an item. */
    public static final int FLAG_ITEM = 0x8;

    // --- wire records ------------------------------------------------------------------------

    /**
     * One job as a row sees it. The row's arguments are the target, house, state and dimension;
     * its numbers are the quantity, payout, time left and coordinates.
     */
    public record JobLine(UUID id, String typeKey, String icon, String target, boolean item,
                          String houseKey, String stateKey, long quantity, long payout,
                          long leftMillis, boolean mine, boolean claimedByMe,
                          String dimension, long x, long y, long z) {}

    /** Everything one jobs page is built from. */
    public record JobsView(HubAction.JobsView view, List<JobLine> jobs, int openMine, int maxJobs,
                           int hours, boolean pvpBounties, String hereDimension,
                           long hereX, long hereY, long hereZ) {
        public JobsView {
            jobs = jobs == null ? List.of() : List.copyOf(jobs);
            hereDimension = hereDimension == null ? "" : hereDimension;
        }
    }

    // --- building ----------------------------------------------------------------------------

    /**
     * Pages {@code view} down to a flat {@link HubPage}. The post view lists no jobs, so it stays
     * a single empty page.
     */
    public static HubPages.Built build(JobsView view, long requestedPage) {
        List<HubPage.Row> rows = new ArrayList<>();
        Map<UUID, HubPages.RowRef> refs = new LinkedHashMap<>();

        // The post view is always page 0 of 1, whatever page was asked for.
        int pages = 1;
        int p = 0;
        if (view.view() != HubAction.JobsView.POST) {
            List<JobLine> list = view.jobs();
            pages = HubPage.pages(list.size(), JOB_ROWS);
            p = HubPage.clampPage(requestedPage, pages);
            int from = p * JOB_ROWS;
            // Both bounds are clamped to the list size, so subList never goes out of range on a
            // short last page.
            for (JobLine j : list.subList(Math.min(list.size(), from), Math.min(list.size(), from + JOB_ROWS))) {
                // houseKey must be non-null. An empty key means no house and no FLAG_HOUSE.
                int flags = (j.houseKey().isEmpty() ? 0 : FLAG_HOUSE)
                        | (j.mine() ? FLAG_MINE : 0)
                        | (j.claimedByMe() ? FLAG_CLAIMED_BY_ME : 0)
                        | (j.item() ? FLAG_ITEM : 0);
                // List.of rejects nulls, so target, houseKey, stateKey and dimension must all be
                // non-null. Empty strings are fine.
                rows.add(new HubPage.Row(j.id(), j.icon(), j.typeKey(),
                        List.of(j.target(), j.houseKey(), j.stateKey(), j.dimension()),
                        new long[]{j.quantity(), j.payout(), j.leftMillis(), j.x(), j.y(), j.z()}, flags));
                refs.put(j.id(), new HubPages.RowRef(HubPages.RowRef.Kind.JOB, j.id(), "", 0));
            }
        }

        Map<String, Long> numbers = new LinkedHashMap<>();
        Map<String, String> keys = new LinkedHashMap<>();
        // The ordinal goes on the wire, so reordering HubAction.JobsView constants changes its
        // meaning.
        numbers.put(VIEW, (long) view.view().ordinal());
        numbers.put(OPEN_MINE, (long) view.openMine());
        numbers.put(MAX_JOBS, (long) view.maxJobs());
        numbers.put(HOURS, (long) view.hours());
        numbers.put(PLAYER_BOUNTIES, view.pvpBounties() ? 1L : 0L);
        // The coordinates are always sent, even when no dimension is known.
        numbers.put(HERE_X, view.hereX());
        numbers.put(HERE_Y, view.hereY());
        numbers.put(HERE_Z, view.hereZ());
        // The constructor maps a null dimension to "", so an unknown dimension leaves the key out.
        if (!view.hereDimension().isEmpty()) {
            keys.put(HERE_DIMENSION, view.hereDimension());
        }

        HubPage page = new HubPage(0, 0, HubTab.JOBS, p, pages, rows, numbers, keys);
        return new HubPages.Built(page, refs);
    }
}
