package za.co.weldedor.neroeconomy.economy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Audit-log retention policy.
 *
 * <p>Some entries are kept in preference to ordinary ones when the log is trimmed: money
 * supply changes (mints and burns) and very large movements.
 */
public final class AuditRetention {
	/** Amounts at or above this are treated as notable regardless of type. */
	public static final long LARGE_AMOUNT = 10_000L;

	private AuditRetention() {
	}

	/** Whether an entry must be kept in preference to an ordinary one. */
	public static boolean kept(TransactionType type, long amount) {
		// A null type is never kept. Negative amounts count by size, so a large debit is kept like
		// a large credit.
		return type != null && (type.mints() || type.burns() || Math.abs(amount) >= LARGE_AMOUNT);
	}

	/**
	 * Trims {@code rows} (oldest first) to at most {@code max}, removing ordinary entries
	 * before kept ones. A list whose entries are all kept still shrinks to the cap.
	 *
	 * @return how many entries were removed
	 */
	public static <T> int trim(List<T> rows, int max, Predicate<T> kept) {
		// A negative max is treated as zero, so every row is removed.
		int bound = Math.max(0, max);
		int excess = rows.size() - bound;
		if (excess <= 0) {
			return 0;
		}
		// Spend the oldest ordinary entries first, and kept ones only to meet the cap.
		int ordinaryToDrop = 0;
		for (T row : rows) {
			if (!kept.test(row)) {
				ordinaryToDrop++;
			}
		}
		ordinaryToDrop = Math.min(ordinaryToDrop, excess);
		// Example: 10 rows, max 6, 3 ordinary. Excess is 4, so all 3 ordinary rows go, then the
		// oldest kept row.
		int keptToDrop = excess - ordinaryToDrop;
		List<T> out = new ArrayList<>(bound);
		for (T row : rows) {
			boolean isKept = kept.test(row);
			if (!isKept && ordinaryToDrop > 0) {
				ordinaryToDrop--;
				continue;
			}
			if (isKept && keptToDrop > 0) {
				keptToDrop--;
				continue;
			}
			out.add(row);
		}
		// The list is changed in place, so callers holding it see the result. It must be mutable.
		rows.clear();
		rows.addAll(out);
		return excess;
	}
}
