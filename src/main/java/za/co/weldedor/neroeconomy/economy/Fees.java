package za.co.weldedor.neroeconomy.economy;

/**
 * Fee math. A fee never rounds down to nothing on a non-zero price and never exceeds the
 * amount it taxes.
 *
 * <p>Fee policy is configured in decimal percent but calculated in basis points
 * (10 000 = 100%).
 */
public final class Fees {
	public static final int BASIS_POINTS_PER_PERCENT = 100;
	private static final long BASIS_POINT_SCALE = 10_000L;
	public static final int MAX_BASIS_POINTS = 5_000;

	private Fees() {
	}

	/**
	 * Rounds a configured decimal percentage to a non-zero basis-point rate. A
	 * configured fee never rounds down to zero; {@code >50} clamps to the 5000-bp (50%)
	 * ceiling; non-positive or NaN values disable the fee entirely.
	 */
	public static int basisPoints(double percent) {
		// The negated comparison makes NaN return 0 as well.
		if (!(percent > 0.0D)) {
			return 0;
		}
		// Example: 2.5% becomes 250 bp. 0.001% rounds to 0 and is raised to 1.
		long points = Math.round(Math.min(percent, 50.0D) * BASIS_POINTS_PER_PERCENT);
		return (int) Math.max(1L, Math.min(MAX_BASIS_POINTS, points));
	}

	/** Fee for {@code total} at {@code percent}, rounding any non-zero fee up to one unit. */
	public static long fee(long total, double percent) {
		return feeForBasisPoints(total, basisPoints(percent));
	}

	/**
	 * Fee calculation at an already-rounded basis-point rate, split into whole and
	 * remainder parts to avoid overflow.
	 */
	public static long feeForBasisPoints(long total, int basisPoints) {
		if (total <= 0L || basisPoints <= 0) {
			return 0L;
		}
		int points = Math.min(MAX_BASIS_POINTS, basisPoints);
		// Example: 12 345 at 250 bp. Whole is 1*250 = 250. Partial is 2345*250/10000 = 58.625,
		// rounded up to 59. The fee is 309.
		long whole = total / BASIS_POINT_SCALE * points;
		long partial = ((total % BASIS_POINT_SCALE) * points + BASIS_POINT_SCALE - 1L)
				/ BASIS_POINT_SCALE;
		// A total of 1 always pays a fee of 1, so afterFee leaves the recipient 0.
		return Math.min(total, Math.max(1L, whole + partial));
	}

	/** Recipient share once {@code percent} has been withheld, never negative. */
	public static long afterFee(long total, double percent) {
		return total <= 0L ? 0L : total - fee(total, percent);
	}

	/** A flat fee, never negative. */
	public static long flat(long configured) {
		return Math.max(0L, configured);
	}

	/**
	 * A percentage as a player sees it: "2.5", not "2.5000000000000004", to at most two
	 * decimal places.
	 */
	public static String percentText(double percent) {
		int points = basisPoints(percent);
		int whole = points / BASIS_POINTS_PER_PERCENT;
		int fraction = points % BASIS_POINTS_PER_PERCENT;
		if (fraction == 0) {
			return Integer.toString(whole);
		}
		// Example: 5 bp gives "0.05". 250 bp gives fraction 50, shown as "2.5".
		String digits = fraction < 10 ? "0" + fraction : Integer.toString(fraction);
		return whole + "." + (digits.endsWith("0") ? digits.substring(0, 1) : digits);
	}
}
