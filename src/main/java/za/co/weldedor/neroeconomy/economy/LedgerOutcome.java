package za.co.weldedor.neroeconomy.economy;

/**
 * Expected-outcome checks for a single ledger post: whether the balances before and after
 * moved by exactly the posted amount.
 */
public final class LedgerOutcome {
	private LedgerOutcome() {
	}

	/** Did the posted credit move the account by exactly {@code amount}? */
	public static boolean deposited(long before, long after, long amount) {
		// Negative amounts never match. A zero amount matches only an unchanged balance.
		return amount >= 0L && after >= before && after - before == amount;
	}

	/** Did the posted debit remove exactly {@code amount}? */
	public static boolean withdrawn(long before, long after, long amount) {
		return amount >= 0L && before >= after && before - after == amount;
	}

	/** Did a move land exactly as posted on both sides? */
	public static boolean transferred(
			long fromBefore,
			long fromAfter,
			long toBefore,
			long toAfter,
			long amount
	) {
		// Both sides must check out. A correct debit with a wrong credit still fails.
		return withdrawn(fromBefore, fromAfter, amount) && deposited(toBefore, toAfter, amount);
	}
}
