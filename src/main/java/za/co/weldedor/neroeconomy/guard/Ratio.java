package za.co.weldedor.neroeconomy.guard;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * An exact fraction of item cost.
 *
 * <p>Prices are compared exactly, so a chain that is exactly break-even cannot
 * slip to either side of the line. Fractions are reduced with their gcd and
 * only rounded, to two places, when shown.</p>
 *
 * @param numerator non-negative
 * @param denominator positive
 */
public record Ratio(BigInteger numerator, BigInteger denominator) implements Comparable<Ratio> {
    public static final Ratio ZERO = new Ratio(BigInteger.ZERO, BigInteger.ONE);

    /**
     * Reducing by the gcd keeps equal values equal as records: 6/4 becomes 3/2, and 0/5 becomes
     * 0/1 because gcd(0, 5) is 5.
     */
    public Ratio {
        if (numerator == null || denominator == null || numerator.signum() < 0 || denominator.signum() <= 0) {
            throw new IllegalArgumentException("ratio");
        }
        BigInteger divisor = numerator.gcd(denominator);
        if (divisor.signum() > 0 && !divisor.equals(BigInteger.ONE)) {
            numerator = numerator.divide(divisor);
            denominator = denominator.divide(divisor);
        }
    }

    /**
     * A negative value throws, because the numerator must be non-negative.
     */
    public static Ratio of(long value) {
        return new Ratio(BigInteger.valueOf(value), BigInteger.ONE);
    }

    public Ratio plus(Ratio right) {
        return new Ratio(numerator.multiply(right.denominator).add(right.numerator.multiply(denominator)),
            denominator.multiply(right.denominator));
    }

    public Ratio times(long factor) {
        return new Ratio(numerator.multiply(BigInteger.valueOf(factor)), denominator);
    }

    /**
     * A divisor of zero or below throws through the constructor. Recipe counts are always at least
     * one.
     */
    public Ratio dividedBy(long divisor) {
        return new Ratio(numerator, denominator.multiply(BigInteger.valueOf(divisor)));
    }

    @Override
    public int compareTo(Ratio other) {
        // Cross-multiplying is exact because both denominators are positive: 1/3 against 2/5
        // compares 5 with 6.
        return numerator.multiply(other.denominator).compareTo(other.numerator.multiply(denominator));
    }

    public boolean lessThan(Ratio other) {
        return compareTo(other) < 0;
    }

    /**
     * The value rounded half-up to two places.
     */
    public String text() {
        // Example: 2/3 shows as 0.67 and 5 as 5.00.
        return new BigDecimal(numerator).divide(new BigDecimal(denominator), 2, RoundingMode.HALF_UP)
            .toPlainString();
    }
}
