package za.co.weldedor.neroeconomy.economy;

import java.math.BigInteger;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import za.co.weldedor.neroeconomy.api.AccountId;

/**
 * The reserve's governance: its daily budgets per {@link BudgetKind}, its payouts, how a
 * payout that cannot be met in full is divided, and its seeding and daily top-up.
 */
public final class Reserve {
	/** Most days of missed top-up minted in one call. */
	public static final int MAX_CATCH_UP_DAYS = 3;

	/** The account data the reserve's decisions rest on, and the writes they lead to. */
	public interface Book {
		long reserveBalance();

		boolean canCredit(AccountId account, long amount);

		void payOut(AccountId account, long amount, TransactionType reason);

		boolean mintReserve(long amount);
	}

	/** Gross daily allowance for one budget class. */
	@FunctionalInterface
	public interface Limits {
		long dailyLimit(BudgetKind kind);
	}

	/**
	 * The outcome of splitting a payout across several recipients.
	 *
	 * <p>{@code numerator / denominator} is the scale applied to the request; {@code paid} is
	 * what actually reached recipients, and {@code shares} what each one received.
	 */
	public record ProRata(long requested, long paid, long numerator, long denominator,
			Map<AccountId, Long> shares) {
		public ProRata {
			shares = Collections.unmodifiableMap(new LinkedHashMap<>(shares));
		}

		public double factor() {
			return denominator <= 0L ? 0D : (double) numerator / (double) denominator;
		}

		public boolean scaled() {
			return numerator < denominator;
		}
	}

	/**
	 * Usage per kind for budgetDay only. UNBUDGETED is never recorded.
	 */
	private final EnumMap<BudgetKind, Long> used = new EnumMap<>(BudgetKind.class);
	private long budgetDay;
	private long lastMintDay;
	private boolean seeded;

	/** Spent so far on {@code kind} today; zero once {@code today} is past the recorded budget day. */
	public long used(BudgetKind kind, long today) {
		// A today earlier than budgetDay still sees the stored day's usage.
		return kind == null || today > budgetDay ? 0L : used.getOrDefault(kind, 0L);
	}

	/** How much of a payment's daily allowance is still spendable this day. {@link Long#MAX_VALUE} for unbudgeted. */
	public long remaining(BudgetKind kind, Limits limits, long today) {
		if (kind == null || kind == BudgetKind.UNBUDGETED) {
			return Long.MAX_VALUE;
		}
		// A null Limits or a non-positive limit leaves nothing to spend. Long.MAX_VALUE means
		// unlimited.
		long limit = limits == null ? 0L : Math.max(0L, limits.dailyLimit(kind));
		if (limit == Long.MAX_VALUE) {
			return Long.MAX_VALUE;
		}
		// Example: a limit of 1000 with 750 used leaves 250.
		return Math.max(0L, limit - used(kind, today));
	}

	/**
	 * Whether {@code amount} may leave the reserve under {@code kind}: it must fit both the
	 * reserve balance and the remaining daily budget.
	 */
	public LedgerResult check(BudgetKind kind, long amount, long reserveBalance, Limits limits, long today) {
		if (kind == null || amount < 0L) {
			return LedgerResult.INVALID;
		}
		// The balance is checked before the budget, so an empty reserve reports RESERVE_SHORT even
		// when the budget is also spent.
		if (amount > reserveBalance) {
			return LedgerResult.RESERVE_SHORT;
		}
		if (amount > remaining(kind, limits, today)) {
			return LedgerResult.BUDGET_SPENT;
		}
		return LedgerResult.APPLIED;
	}

	/** Counts a completed reserve payout against the class's daily allowance. */
	public void spend(BudgetKind kind, long amount, long today) {
		if (kind == null || amount <= 0L) {
			return;
		}
		// The day rolls first, so earlier usage is cleared before the new amount is added.
		// UNBUDGETED payouts still advance the day.
		roll(today);
		if (kind == BudgetKind.UNBUDGETED) {
			return;
		}
		long current = used.getOrDefault(kind, 0L);
		// Usage saturates at Long.MAX_VALUE instead of overflowing.
		used.put(kind, Long.MAX_VALUE - current < amount ? Long.MAX_VALUE : current + amount);
	}

	private void roll(long today) {
		// Days only move forward. An earlier today leaves the current counts in place.
		if (today <= budgetDay) {
			return;
		}
		budgetDay = today;
		used.clear();
	}

	/**
	 * Pays {@code amount} out of the reserve to {@code account}, after clearing the budget and
	 * confirming the recipient can take the whole amount.
	 */
	public LedgerResult tryPay(Book book, Limits limits, long today, BudgetKind kind, AccountId account, long amount,
			TransactionType reason) {
		if (book == null || account == null || reason == null
				|| reason.mints() || reason.burns()) {
			return LedgerResult.INVALID;
		}
		LedgerResult verdict = check(kind, amount, book.reserveBalance(), limits, today);
		if (verdict != LedgerResult.APPLIED) {
			return verdict;
		}
		// Capacity is checked before any write, so a refused payout changes neither the balance
		// nor the budget.
		if (!book.canCredit(account, amount)) {
			return LedgerResult.OVERFLOW;
		}
		// A zero amount succeeds with no write and no budget charge.
		if (amount == 0L) {
			return LedgerResult.APPLIED;
		}
		book.payOut(account, amount, reason);
		// The budget is charged only after the payout has been made.
		spend(kind, amount, today);
		return LedgerResult.APPLIED;
	}

	/**
	 * Splits one budgeted payout across {@code amounts}, scaling every share down when the
	 * reserve or the budget cannot meet the request. The floor division may leave a small
	 * remainder in the reserve; it is not redistributed, so this method cannot overpay.
	 */
	public ProRata payProRata(Book book, Limits limits, long today, BudgetKind kind,
			Map<AccountId, Long> amounts, TransactionType reason) {
		Map<AccountId, Long> paid = new LinkedHashMap<>();
		if (book == null || kind == null || amounts == null || reason == null
				|| reason.mints() || reason.burns()) {
			return new ProRata(0L, 0L, 0L, 1L, paid);
		}
		// Capped by both the reserve balance and the remaining budget.
		long available = Math.min(book.reserveBalance(), remaining(kind, limits, today));
		ProRata planned = shares(amounts, available);
		long total = 0L;
		for (Map.Entry<AccountId, Long> entry : planned.shares().entrySet()) {
			long share = entry.getValue();
			// The live balance is re-read for each share because earlier payouts lower it. A share
			// that cannot be paid is reported as 0 and is not given to anyone else.
			boolean pay = share > 0L && share <= book.reserveBalance()
					&& book.canCredit(entry.getKey(), share);
			if (pay) {
				book.payOut(entry.getKey(), share, reason);
				spend(kind, share, today);
				total += share;
			}
			paid.put(entry.getKey(), pay ? share : 0L);
		}
		return new ProRata(planned.requested(), total, planned.numerator(),
				planned.denominator(), paid);
	}

	/**
	 * The pro-rata split for {@code amounts} against {@code available}, without paying anyone or
	 * touching any budget.
	 */
	public static ProRata shares(Map<AccountId, Long> amounts, long available) {
		Map<AccountId, Long> out = new LinkedHashMap<>();
		BigInteger requested = BigInteger.ZERO;
		if (amounts != null) {
			// Null and non-positive amounts are left out of the requested total.
			for (Long amount : amounts.values()) {
				if (amount != null && amount > 0L) {
					requested = requested.add(BigInteger.valueOf(amount));
				}
			}
		}
		long cap = Math.max(0L, available);
		// When the request fits, everyone gets exactly what they asked for and the scale is 1/1.
		boolean full = requested.compareTo(BigInteger.valueOf(cap)) <= 0;
		// Very large totals are reported as Long.MAX_VALUE.
		long asked = requested.bitLength() > 62 ? Long.MAX_VALUE : requested.longValue();
		long total = 0L;
		if (amounts != null) {
			for (var entry : amounts.entrySet()) {
				long amount = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
				// Floor division. Example: requests 60 and 40 with a cap of 50 give 30 and 20.
				// Requests of 2, 2 and 2 with a cap of 5 give 1 each, and 2 stays in the reserve.
				long share = full ? amount
						: BigInteger.valueOf(amount).multiply(BigInteger.valueOf(cap)).divide(requested)
								.longValue();
				out.put(entry.getKey(), share);
				total += share;
			}
		}
		return full ? new ProRata(asked, total, 1L, 1L, out)
				: new ProRata(asked, total, cap, asked, out);
	}

	/** True once the reserve has been seeded. */
	public boolean seeded() {
		return seeded;
	}

	/**
	 * Funds an empty reserve once. The reserve counts as seeded afterwards even if the mint
	 * failed, in which case zero is returned.
	 */
	public long seed(Book book, long today, long initial) {
		// Seeding runs once. A second call returns 0 even if the first mint failed.
		if (book == null || seeded) {
			return 0L;
		}
		long amount = Math.max(0L, initial);
		if (amount > 0L && !book.mintReserve(amount)) {
			amount = 0L;
		}
		seeded = true;
		// Top-ups count from the seeding day, so the first one can happen the next day.
		lastMintDay = today;
		return amount;
	}

	/**
	 * The daily top-up: one mint per elapsed day since the last one, capped at
	 * {@link #MAX_CATCH_UP_DAYS}, each bounded by {@code cap}. Does nothing until
	 * {@link #seeded()}.
	 *
	 * @return how much was minted this call
	 */
	public long topUp(Book book, long today, long dailyMint, long cap) {
		if (book == null || !seeded || today <= lastMintDay) {
			return 0L;
		}
		// Example: last mint day 10 and today 17 give 3 mints. The other 4 days are lost.
		long days = Math.min(MAX_CATCH_UP_DAYS, today - lastMintDay);
		// The day advances before minting, so days after a failed or capped mint are not retried
		// later.
		lastMintDay = today;
		long minted = 0L;
		for (long day = 0L; day < days; day++) {
			// The amount is recomputed from the live balance, so the cap holds across catch-up
			// days.
			long amount = topUpAmount(book.reserveBalance(), dailyMint, cap);
			if (amount <= 0L || !book.mintReserve(amount)) {
				break;
			}
			minted += amount;
		}
		return minted;
	}

	public static long topUpAmount(long balance, long dailyMint, long cap) {
		if (dailyMint <= 0L || balance >= cap) {
			return 0L;
		}
		// Example: balance 900, cap 1000 and daily mint 250 give 100. A negative balance counts as
		// zero.
		return Math.min(dailyMint, cap - Math.max(0L, balance));
	}

	long budgetDay() {
		return budgetDay;
	}

	long lastMintDay() {
		return lastMintDay;
	}

	Map<BudgetKind, Long> usedByKind() {
		// Returns a copy, so callers cannot change the recorded usage.
		return new EnumMap<>(used);
	}

	/**
	 * Replaces all state. UNBUDGETED, null and non-positive entries are dropped, matching what
	 * spend records.
	 */
	void restore(boolean wasSeeded, long savedMintDay, long savedBudgetDay, Map<BudgetKind, Long> savedUse) {
		seeded = wasSeeded;
		lastMintDay = savedMintDay;
		budgetDay = savedBudgetDay;
		used.clear();
		if (savedUse != null) {
			savedUse.forEach((kind, amount) -> {
				if (kind != null && kind != BudgetKind.UNBUDGETED && amount != null && amount > 0L) {
					used.put(kind, amount);
				}
			});
		}
	}
}
