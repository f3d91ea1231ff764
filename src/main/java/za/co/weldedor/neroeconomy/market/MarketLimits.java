package za.co.weldedor.neroeconomy.market;

/**
 * Pure arithmetic behind listing limits, paging and delivery calculations.
 */
public final class MarketLimits {
    /** Hard ceiling on one page of results. */
    public static final int MAX_PAGE_SIZE = 50;

    private MarketLimits() {
    }

    /** True when adding {@code adding} more still leaves {@code current} within {@code cap}. */
    public static boolean withinCap(int current, int adding, int cap) {
        if (current < 0 || adding < 0 || cap < 0) return false;
        // Widening to long keeps current + adding from overflowing. For example, Integer.MAX_VALUE
        // + 1 is compared correctly.
        return (long) current + adding <= cap;
    }

    /**
     * Whether a stack may be listed at all: untradeable stacks are refused, and the
     * encoded size must fit {@code maxBytes}.
     */
    public static boolean stackAllowed(int encodedBytes, int maxBytes, boolean untradeable) {
        return !untradeable && encodedBytes >= 0 && encodedBytes <= maxBytes;
    }

    /** Clamp a requested page size to the hard ceiling, never below one row. */
    public static int pageSize(int requested) {
        // Zero or negative requests become 1, and 500 becomes 50.
        return Math.max(1, Math.min(MAX_PAGE_SIZE, requested));
    }

    /** Zero-based offset for a page, with the page-size ceiling already applied. */
    public static long pageOffset(int page, int pageSize) {
        // A negative page is treated as page 0. Page 3 with a requested size of 20 gives offset
        // 60.
        return Math.multiplyExact((long) Math.max(0, page), pageSize(pageSize));
    }

    /** Clamp an unbounded count into the range 0 to Integer.MAX_VALUE. */
    public static int clampCount(long count) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, count));
    }

    /**
     * How many units one fulfilment attempt may deliver, computed BEFORE any items
     * move. {@code freeSlots} are empty inventory slots, {@code partialSpace} the room
     * left in non-full stacks of the same item, {@code perSlot} the max stack size.
     * A non-stackable request delivers at most one unit per free slot.
     */
    public static int deliverable(int requested, int freeSlots, int partialSpace, int perSlot, boolean stackable) {
        if (requested <= 0 || freeSlots < 0 || partialSpace < 0 || perSlot < 1) return 0;
        if (!stackable) return Math.min(requested, freeSlots);
        // Computed in long so a large slot count cannot overflow. For example, 2 free slots of 64
        // plus 10 partial space gives 138.
        long room = (long) freeSlots * perSlot + partialSpace;
        return (int) Math.min(requested, room);
    }
}
