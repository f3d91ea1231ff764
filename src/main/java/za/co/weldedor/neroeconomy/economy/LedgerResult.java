package za.co.weldedor.neroeconomy.economy;

/** Result of an internal balance mutation. */
public enum LedgerResult {
	APPLIED,
	INVALID,
	FROZEN,
	UNAVAILABLE,
	INSUFFICIENT_FUNDS,
	/** The funds needed are locked. */
	FUNDS_LOCKED,
	RESERVE_SHORT,
	/** The daily budget for that payment class is spent. */
	BUDGET_SPENT,
	OVERFLOW;

	/**
	 * Only APPLIED counts as success. Every other value is a refusal.
	 */
	public boolean ok() {
		return this == APPLIED;
	}
}
