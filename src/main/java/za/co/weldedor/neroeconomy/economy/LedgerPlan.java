package za.co.weldedor.neroeconomy.economy;

import java.util.ArrayList;
import java.util.List;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;

/**
 * A multi-leg ledger posting.
 */
public final class LedgerPlan {
	/**
	 * budget is null except on reserve payouts made through pay. lockedSpendable says whether the
	 * leg may draw on locked funds.
	 */
	public record Leg(AccountId from, AccountId to, long amount, TransactionType type, BudgetKind budget,
			boolean lockedSpendable) {
	}

	private final List<Leg> legs;

	private LedgerPlan(List<Leg> legs) {
		// The legs are copied, so later builder calls do not change a built plan, and the list is
		// unmodifiable.
		this.legs = List.copyOf(legs);
	}

	public List<Leg> legs() {
		return legs;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static LedgerPlan of(AccountId from, AccountId to, long amount, TransactionType type) {
		return builder().move(from, to, amount, type).build();
	}

	/**
	 * Pays {@code amount} from the reserve, drawing against {@code budget}'s daily allowance.
	 */
	public static LedgerPlan pay(BudgetKind budget, AccountId to, long amount, TransactionType type) {
		return builder().pay(budget, to, amount, type).build();
	}

	/**
	 * Signed net change intended for {@code account}, ignoring legs whose source and
	 * destination are the same.
	 */
	public long net(AccountId account) {
		long net = 0L;
		for (Leg leg : legs) {
			// Self-moves are skipped, so they count as neither credit nor debit.
			if (leg.from() != null && leg.from().equals(leg.to())) {
				continue;
			}
			if (account.equals(leg.to())) {
				// addExact and subtractExact throw ArithmeticException on overflow instead of
				// wrapping.
				net = Math.addExact(net, leg.amount());
			}
			if (account.equals(leg.from())) {
				net = Math.subtractExact(net, leg.amount());
			}
		}
		return net;
	}

	public static final class Builder {
		private final List<Leg> legs = new ArrayList<>();

		private Builder() {
		}

		public Builder move(AccountId from, AccountId to, long amount, TransactionType type) {
			// Moves into a system account may spend locked funds; escrow is the exception.
			boolean system = to instanceof SystemAccountId && !SystemAccountId.ESCROW.equals(to);
			legs.add(new Leg(from, to, amount, type, null, system));
			return this;
		}

		/** A movement that may spend locked funds. */
		public Builder moveAllowingLocked(AccountId from, AccountId to, long amount, TransactionType type) {
			legs.add(new Leg(from, to, amount, type, null, true));
			return this;
		}

		/**
		 * A movement that never spends locked funds, whatever its destination.
		 */
		public Builder movePlayerFacing(AccountId from, AccountId to, long amount, TransactionType type) {
			legs.add(new Leg(from, to, amount, type, null, false));
			return this;
		}

		/**
		 * A budgeted payout from the reserve.
		 */
		public Builder pay(BudgetKind budget, AccountId to, long amount, TransactionType type) {
			// Always drawn from the reserve and always allowed to spend locked funds.
			legs.add(new Leg(SystemAccountId.RESERVE, to, amount, type, budget, true));
			return this;
		}

		public LedgerPlan build() {
			// Each build takes a snapshot, so plans already built are unaffected by further legs.
			return new LedgerPlan(legs);
		}
	}
}
