package za.co.weldedor.neroeconomy.gallery;

import java.util.List;
import java.util.Locale;

/**
 * Everything the gallery displays, as plain data, so every rebuild makes the
 * same rows.
 */
public final class GallerySamples {
    private GallerySamples() { }

    /** One row of a fake board. */
    public record BoardRow(boolean sell, String itemId, int quantity, long unitPrice) {
    }

    /** Market-board samples. */
    public static final List<BoardRow> BOARD_ROWS = List.of(
            new BoardRow(true, "minecraft:diamond", 16, 210L),
            new BoardRow(true, "minecraft:copper_ingot", 64, 4L),
            new BoardRow(false, "minecraft:redstone", 64, 3L),
            new BoardRow(false, "minecraft:emerald", 16, 90L));

    /** One fake market: the name it shows and where its price walk orbits. */
    public record Ticker(String symbol, long basePrice) {
    }

    /** Three simulated markets. */
    public static final List<Ticker> TICKERS = List.of(
            new Ticker("SMPL", 120L),
            new Ticker("DEMO", 45L),
            new Ticker("TEST", 18L));

    /** The walk's offsets around the base price. */
    private static final int[] WALK = { 0, 2, 3, 1, -1, -3, -2, 1, 4, 2, 0, -2 };

    /**
     * A price for a ticker at a step of the loop: deterministic, never below
     * one.
     *
     * @return zero for an index with no ticker
     */
    public static long tickerPrice(int index, long step) {
        if (index < 0 || index >= TICKERS.size()) {
            return 0L;
        }
        long base = TICKERS.get(index).basePrice();
        // The floor of one only matters for a base price under four, since the walk dips by at
        // most three.
        return Math.max(1L, base + WALK[walkSlot(index, step)]);
    }

    /** This step's move against the last: {@code +1} up, {@code -1} down, {@code 0} flat. */
    public static int tickerMove(int index, long step) {
        if (index < 0 || index >= TICKERS.size()) {
            return 0;
        }
        // At step zero this compares against step -1, which floorMod wraps to the walk's last
        // slot, so the loop has no seam.
        return Long.signum(tickerPrice(index, step) - tickerPrice(index, step - 1L));
    }

    /** The walk slot a ticker is on at a step: the three markets never share one. */
    private static int walkSlot(int index, long step) {
        // Offsets of 0, 3 and 6 on a twelve-slot walk keep the three tickers apart, but a fifth
        // ticker would land on the first one's slot. Example: DEMO at step 0 is on slot 3, so its
        // price is 45 + 1 = 46.
        return Math.floorMod(step + index * 3L, WALK.length);
    }

    /** The lang key for a move's wall line. */
    public static String moveKey(int move) {
        return "command.neroeconomy.gallery.label.move." + (move > 0 ? "up" : move < 0 ? "down" : "flat");
    }

    /** The shop loop's fixed beats. */
    public enum LoopPhase {
        SELLING,
        BUYING,
        WAITING;

        /** The lang key of the wall line for this beat. */
        public String key() {
            return "command.neroeconomy.gallery.label.loop." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Milliseconds one beat holds. */
    public static final long LOOP_PHASE_MILLIS = 8000L;

    /** Items one loop pass sells, and items it buys. */
    public static final int LOOP_SELL_QUANTITY = 16;
    public static final int LOOP_BUY_QUANTITY = 4;

    /** The loop's running totals at a moment. */
    public record LoopState(LoopPhase phase, long sold, long bought) {
    }

    /**
     * The loop's state at an elapsed time. Totals rise only through complete
     * beats.
     */
    public static LoopState loopAt(long elapsedMillis) {
        // Negative elapsed time counts as zero.
        long beats = Math.max(0L, elapsedMillis) / LOOP_PHASE_MILLIS;
        LoopPhase phase = LoopPhase.values()[(int) (beats % LoopPhase.values().length)];
        long passes = beats / LoopPhase.values().length;
        // This relies on the beat order SELLING, BUYING, WAITING. A pass's sale counts once
        // SELLING is over, and its purchase once BUYING is. At 20000 ms it is beat 2, WAITING,
        // with 16 sold and 4 bought.
        long sold = (passes + (phase.ordinal() >= 1 ? 1 : 0)) * LOOP_SELL_QUANTITY;
        long bought = (passes + (phase.ordinal() >= 2 ? 1 : 0)) * LOOP_BUY_QUANTITY;
        return new LoopState(phase, sold, bought);
    }
}
