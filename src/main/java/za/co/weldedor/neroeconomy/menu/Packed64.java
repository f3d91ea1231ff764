package za.co.weldedor.neroeconomy.menu;

import java.util.function.IntUnaryOperator;

/**
 * Four unsigned 16-bit fields in one long, so a long can cross as four
 * container data slots and be recombined on the other side.
 */
public final class Packed64 {
    public static final int SLOTS = 4;
    public static final int INT_SLOTS = SLOTS / 2;

    private static final long MASK = 0xFFFF;

    private Packed64() {
    }

    /**
     * Field 0 holds the lowest 16 bits. An index outside 0..3 yields 0.
     */
    public static int get(long packed, int index) {
        if (index < 0 || index >= SLOTS) {
            return 0;
        }
        return (int) ((packed >>> (index * 16)) & MASK);
    }

    public static long combine(int a, int b, int c, int d) {
        // Masking drops sign extension from each slot value, so -1 contributes 65535.
        return (a & MASK) | ((b & MASK) << 16) | ((c & MASK) << 32) | ((d & MASK) << 48);
    }

    public static long read(IntUnaryOperator slots, int first) {
        return combine(slots.applyAsInt(first), slots.applyAsInt(first + 1),
                slots.applyAsInt(first + 2), slots.applyAsInt(first + 3));
    }

    /** An int occupies the first two of the four fields. */
    public static int readInt(IntUnaryOperator slots, int first) {
        // The cast keeps the low 32 bits, so fields 65535 and 65535 give back -1.
        return (int) combine(slots.applyAsInt(first), slots.applyAsInt(first + 1), 0, 0);
    }
}
