package za.co.weldedor.neroeconomy.economy;

/**
 * Credit-chip redemption rules, kept free of game and persistence types.
 */
public final class CreditChipRules {
	/** What a redemption draws against. */
	public static final BudgetKind BUDGET = BudgetKind.CREDIT_CHIP;

	private CreditChipRules() {
	}

	/**
	 * The translation key for why a chip cannot be redeemed, or {@code null} when it can.
	 *
	 * <p>Refuses while the economy is frozen, when chips are disabled, and for creative,
	 * spectator and infinite-materials players.
	 */
	public static String refusal(boolean frozen, boolean creative, boolean spectator,
			boolean infiniteMaterials, int dailyLimit) {
		// The checks run in this order. A frozen economy reports the frozen key even when chips
		// are also disabled or the player is creative.
		if (frozen) {
			return EconomyHealth.FROZEN_KEY;
		}
		// A zero or negative daily limit disables chips for everyone.
		if (dailyLimit <= 0) {
			return "item.neroeconomy.credit_chip.disabled";
		}
		if (creative || spectator || infiniteMaterials) {
			return "message.neroeconomy.goods_source.refused";
		}
		return null;
	}
}
