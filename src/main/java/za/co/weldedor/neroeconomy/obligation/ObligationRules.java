package za.co.weldedor.neroeconomy.obligation;

/** Pure bid and claim-timing rules. */
public final class ObligationRules {
    private static final long MILLIS_PER_MINUTE = 60_000L;

    private ObligationRules() {
    }

    /**
     * The smallest acceptable next bid. The first bid only needs to meet the floor; later bids need
     * at least the percentage increment (clamped to 0-100), rounded up and at least one, saturating
     * at {@link Long#MAX_VALUE}.
     */
    public static long minimumNextBid(long minimumBid, long highestBid, int incrementPercent) {
        long floor = Math.max(1L, minimumBid);
        if (highestBid <= 0L) {
            return floor;
        }
        int percent = Math.max(0, Math.min(100, incrementPercent));
        // Splitting the bid by 100 avoids overflowing highestBid * percent and rounds up. For 1050
        // at 5%: 50 + (250 + 99) / 100 = 53.
        long step = (highestBid / 100L) * percent + ((highestBid % 100L) * percent + 99L) / 100L;
        // Even at 0% a later bid must rise by one. A high bid of 10 needs 11.
        step = Math.max(1L, step);
        long next = highestBid > Long.MAX_VALUE - step ? Long.MAX_VALUE : highestBid + step;
        // The floor still wins when minimumBid exceeds the computed next bid.
        return Math.max(floor, next);
    }

    /**
     * When a claim times out. A non-positive timeout or an unset claim time means never; overflow
     * saturates at {@link Long#MAX_VALUE}.
     */
    public static long claimDeadline(long claimedAt, int timeoutMinutes) {
        if (timeoutMinutes <= 0 || claimedAt <= 0L) {
            return Long.MAX_VALUE;
        }
        // timeoutMinutes is widened to long before multiplying. 30 minutes gives 1 800 000 ms.
        long window = timeoutMinutes * MILLIS_PER_MINUTE;
        return claimedAt > Long.MAX_VALUE - window ? Long.MAX_VALUE : claimedAt + window;
    }

    public static boolean claimTimedOut(long claimedAt, long now, int timeoutMinutes) {
        // Reaching the deadline exactly counts as timed out.
        return now >= claimDeadline(claimedAt, timeoutMinutes);
    }
}
