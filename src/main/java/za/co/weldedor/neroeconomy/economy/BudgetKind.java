package za.co.weldedor.neroeconomy.economy;

/**
 * A class of payment that draws against the reserve's daily budget.
 */
public enum BudgetKind {
	/**
	 * Every kind except UNBUDGETED has its own daily usage counter in Reserve.
	 */
	NPC,
	EXCHANGE,
	SIBLING,
	SYSTEM_JOB,
	/** Bypasses the daily budget. */
	UNBUDGETED,
	/** Credit-chip redemptions. */
	CREDIT_CHIP
}
