package za.co.weldedor.neroeconomy.exchange;

import java.math.BigInteger;

import za.co.weldedor.neroeconomy.economy.Fees;

/** Pure integer market-order arithmetic in cents. */
public final class ExchangeMath {
    /**
     * Hundredths of a unit, priced per whole unit: 250 units at an ask of 1010 cost 250 * 1010 /
     * 100 = 2525.
     */
    public static final long CENTS = 100L;
    /**
     * Twice BPS, so a spread in basis points puts half of it above the mid for the ask and half
     * below for the bid.
     */
    private static final long HALF_SPREAD_SCALE = 20_000L;
    private static final long BPS = 10_000L;

    private ExchangeMath() {
    }

    public static int bps(double percent) {
        // The negated test also sends NaN to 0. Example: 1.25 percent gives 125; huge values cap
        // at Integer.MAX_VALUE.
        if (!(percent > 0.0D)) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.round(percent * 100.0D));
    }

    /** Player buy price for one whole unit, including the bid-ask spread. */
    public static long ask(long mid, int spreadBps) {
        long price = Math.max(1L, mid);
        // Mid 1000 with a 200 bps spread gives 1000 * 20200 / 20000 = 1010, rounded up. A mid
        // below 1 is priced as 1.
        return mulDiv(price, HALF_SPREAD_SCALE + Math.max(0, spreadBps), HALF_SPREAD_SCALE, true);
    }

    /** Player sell price for one whole unit, including the bid-ask spread. */
    public static long bid(long mid, int spreadBps) {
        long price = Math.max(1L, mid);
        // Mid 1000 with a 200 bps spread gives 990, rounded down. A spread of 20000 bps or more
        // yields a bid of 0.
        return mulDiv(price, Math.max(0L, HALF_SPREAD_SCALE - Math.max(0, spreadBps)), HALF_SPREAD_SCALE, false);
    }

    /** Exact buy subtotal, rounded up to the nearest cent. */
    public static long cost(long units, long askCents) {
        if (units <= 0L || askCents <= 0L) {
            return 0L;
        }
        return mulDiv(units, askCents, CENTS, true);
    }

    /** Exact sell subtotal, rounded down to the nearest cent. */
    public static long proceeds(long units, long bidCents) {
        if (units <= 0L || bidCents <= 0L) {
            return 0L;
        }
        return mulDiv(units, bidCents, CENTS, false);
    }

    public static long fee(long total, int feeBps) {
        return Fees.feeForBasisPoints(total, feeBps);
    }

    public static long spend(long units, long askCents, int feeBps) {
        long cost = cost(units, askCents);
        long fee = fee(cost, feeBps);
        return Long.MAX_VALUE - cost < fee ? Long.MAX_VALUE : cost + fee;
    }

    /**
     * The largest buy quantity affordable with {@code credits} at the given
     * ask price, fee included. Starts from an estimate that divides by the
     * ask and the clamped fee multiplier, then walks by one for exactness.
     */
    public static long unitsFor(long credits, long askCents, int feeBps) {
        if (credits <= 0L || askCents <= 0L) {
            return 0L;
        }
        // CENTS times BPS, undoing both divisions in spend. The 0..5000 fee clamp only shapes the
        // estimate; both walks use the real fee. Example: 10000 credits, ask 1000, fee 0 gives a
        // guess of 1000; spend(1001) = 10010 exceeds the credits, so 1000 stands.
        final long scale = 1_000_000L;
        long guess = mulDiv(credits, scale,
                BigInteger.valueOf(askCents)
                        .multiply(BigInteger.valueOf(BPS + Math.max(0, Math.min(Fees.MAX_BASIS_POINTS, feeBps)))));
        long units = Math.min(Holding.MAX_UNITS, guess);
        while (units > 0L && spend(units, askCents, feeBps) > credits) {
            units--;
        }
        while (units < Holding.MAX_UNITS && spend(units + 1L, askCents, feeBps) <= credits) {
            units++;
        }
        return units;
    }

    /** Rounded or floored {@code a*b/divisor}; values that cannot be represented saturate. */
    public static long mulDiv(long a, long b, long divisor, boolean ceiling) {
        if (a <= 0L || b <= 0L || divisor <= 0L) {
            return 0L;
        }
        long high = Math.multiplyHigh(a, b);
        long low = a * b;
        // The product fits a non-negative long exactly when the high word is zero and the low
        // word's sign bit is clear.
        if (high == 0L && low >= 0L) {
            long quotient = low / divisor;
            return ceiling && low % divisor != 0L ? quotient + 1L : quotient;
        }
        BigInteger[] division = BigInteger.valueOf(a)
                .multiply(BigInteger.valueOf(b))
                .divideAndRemainder(BigInteger.valueOf(divisor));
        BigInteger quotient = ceiling && division[1].signum() != 0 ? division[0].add(BigInteger.ONE) : division[0];
        // Quotients of 2^62 or more come back as Long.MAX_VALUE.
        return quotient.bitLength() > 62 ? Long.MAX_VALUE : quotient.longValue();
    }

    /**
     * Always floors. The divisor must be positive; the only caller passes ask times a fee factor
     * of at least BPS.
     */
    private static long mulDiv(long a, long b, BigInteger divisor) {
        BigInteger quotient = BigInteger.valueOf(a).multiply(BigInteger.valueOf(b)).divide(divisor);
        return quotient.bitLength() > 62 ? Long.MAX_VALUE : quotient.longValue();
    }

    /** Floored {@code left*right*quantity/divisor}; values that cannot be represented saturate. */
    public static long mulMulDiv(long left, long right, long quantity, long divisor) {
        if (left <= 0L || right <= 0L || quantity <= 0L || divisor <= 0L) {
            return 0L;
        }
        BigInteger quotient = BigInteger.valueOf(left)
                .multiply(BigInteger.valueOf(right))
                .multiply(BigInteger.valueOf(quantity))
                .divide(BigInteger.valueOf(divisor));
        return quotient.bitLength() > 62 ? Long.MAX_VALUE : quotient.longValue();
    }

    /** Saturating non-negative addition. */
    public static long add(long left, long right) {
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }
}
