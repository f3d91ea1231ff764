package za.co.weldedor.neroeconomy.economy;

/**
 * The realisation schedule (100% / 80% / 60% / 40% / 20% of a chip's face value for the
 * 1st..5th chip redeemed on one day). The ladder stays flat at 20% after the 5th chip.
 */
public final class CreditChipSchedule {
	private static final int[] PERCENT = {100, 80, 60, 40, 20};

	private CreditChipSchedule() {
	}

	/** Realisation rate, in percent, for the {@code (chipsAlreadyRedeemedToday + 1)}-th chip. */
	public static int percent(int redeemedToday) {
		// Negative counts clamp to the first slot, 100%. Counts of 4 or more stay at 20%.
		return PERCENT[Math.max(0, Math.min(PERCENT.length - 1, redeemedToday))];
	}

	/** Minor units paid for redeeming a chip of {@code fullValue} on the {@code redeemedToday + 1}-th slot. */
	public static long value(long fullValue, int redeemedToday) {
		if (fullValue <= 0) {
			return 0L;
		}
		int percent = percent(redeemedToday);
		// Split to reduce intermediate overflow.
		long value = (fullValue / 100) * percent + (fullValue % 100) * percent / 100;
		// A chip with positive value always pays at least one unit.
		return Math.max(1L, value);
	}
}
