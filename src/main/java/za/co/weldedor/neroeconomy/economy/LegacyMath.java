package za.co.weldedor.neroeconomy.economy;

/**
 * Small arithmetic helpers for the economy module.
 */
public final class LegacyMath {
    private LegacyMath() {
    }

    /**
     * Ceiling integer division ({@code ceil(value / divisor)}) using exact
     * {@code long} arithmetic.
     *
     * <p>Returns {@code value / divisor}, rounded up to the next integer when
     * the operands share a sign and there is a non-zero remainder.
     */
    public static long ceilDiv(long value, long divisor) {
        // A zero divisor throws ArithmeticException here.
        long quotient = value / divisor;
        // With a shared sign the quotient is positive and truncation rounded it
        // down, so a remainder means rounding up. With opposite signs truncation
        // toward zero already rounded up.
        boolean sameSign = (value ^ divisor) >= 0;
        return (sameSign && value % divisor != 0) ? quotient + 1 : quotient;
    }
}
