package za.co.weldedor.neroeconomy.economy;

/** Escrow solvency arithmetic. */
public final class EscrowMath {
	private EscrowMath() {
	}

	/** Sum of the positive parts, saturating at {@link Long#MAX_VALUE}. */
	public static long total(long... parts) {
		long total = 0L;
		for (long part : parts) {
			if (part > 0L) {
				// Comparing before adding means the sum never overflows. Non-positive parts are
				// ignored.
				total = Long.MAX_VALUE - total < part ? Long.MAX_VALUE : total + part;
			}
		}
		return total;
	}

	public static long shortfall(long obligations, long escrowBalance) {
		if (obligations <= 0L) {
			return 0L;
		}
		// A negative escrow balance counts as zero. Example: obligations 100 against a balance of
		// 30 leaves 70 short.
		return obligations > escrowBalance ? obligations - Math.max(0L, escrowBalance) : 0L;
	}
}
