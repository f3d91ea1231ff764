package za.co.weldedor.neroeconomy.goods;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure merge / split / tally arithmetic over {@link Lot}s. No state, no item
 * knowledge.
 */
public final class Lots {
	private Lots() {}

	/**
	 * Breaks a lot into stack-sized pieces.
	 */
	public static List<Lot> split(Lot lot, int limit) {
		// A limit below 1 is treated as 1 so the loop always ends. For example, a count of 130
		// with a limit of 64 gives 64, 64 and 2.
		int perStack = Math.max(1, limit);
		List<Lot> out = new ArrayList<>((lot.count() + perStack - 1) / perStack);
		for (int left = lot.count(); left > 0; left -= perStack) out.add(lot.withCount(Math.min(perStack, left)));
		return out;
	}

	/**
	 * Folds new lots into an existing booking collection. Matching lots merge up to their
	 * stack limit; anything left over starts fresh stacks.
	 */
	public static List<Lot> merge(List<Lot> stacks, Collection<Lot> adding, StackLimit limit) {
		// Neither input list is modified; a new list is returned.
		List<Lot> out = new ArrayList<>(stacks);
		for (Lot lot : adding) {
			if (lot == null) continue;
			int perStack = limit.limitOf(lot);
			int left = lot.count();
			for (int index = 0; index < out.size() && left > 0; index++) {
				Lot held = out.get(index);
				// Existing partial stacks are topped up in list order before any new stack is
				// added.
				if (!held.sameGoods(lot) || held.count() >= perStack) continue;
				int moved = Math.min(left, perStack - held.count());
				out.set(index, held.withCount(held.count() + moved));
				left -= moved;
			}
			if (left > 0) out.addAll(split(lot.withCount(left), perStack));
		}
		return out;
	}

	public record Taken(List<Lot> stacks, long taken) {}

	/** Removes up to {@code count} matching units and reports how many were actually taken. */
	public static Taken take(List<Lot> stacks, String item, int payload, long count) {
		List<Lot> out = new ArrayList<>(stacks);
		long left = Math.max(0, count);
		// Walks from the end, so the most recently added stacks are consumed first.
		for (int index = out.size() - 1; index >= 0 && left > 0; index--) {
			Lot held = out.get(index);
			if (!held.is(item, payload)) continue;
			// The cast cannot overflow because moved never exceeds held.count().
			int moved = (int) Math.min(left, held.count());
			if (moved == held.count()) out.remove(index);
			else out.set(index, held.withCount(held.count() - moved));
			left -= moved;
		}
		// A negative count takes nothing. The result can be less than requested when too few units
		// are held.
		return new Taken(out, Math.max(0, count) - left);
	}

	/**
	 * Units of one prototype across the booking collection.
	 *
	 * @param stacks the items to count
	 * @param item   the item id
	 * @param payload the prototype id
	 * @return the total number of matching items
	 */
	public static long total(Collection<Lot> stacks, String item, int payload) {
		long total = 0;
		for (Lot lot : stacks) if (lot != null && lot.is(item, payload)) total += lot.count();
		return total;
	}

	/**
	 * Sum each distinct prototype's units, in first-seen order.
	 *
	 * @param stacks the items to count
	 * @return a map of item keys to their total units
	 */
	public static Map<Lot.Key, Long> totals(Collection<Lot> stacks) {
		Map<Lot.Key, Long> totals = new LinkedHashMap<>();
		// Sums are kept as long so many full stacks cannot overflow an int.
		for (Lot lot : stacks) if (lot != null) totals.merge(lot.key(), (long) lot.count(), Long::sum);
		return totals;
	}

	/**
	 * Units held in total (prototype distinctions ignored)
	 *
	 * @param stacks the items to count
	 * @return the total number of items
	 */
	public static long count(Collection<Lot> stacks) {
		long total = 0;
		for (Lot lot : stacks) if (lot != null) total += lot.count();
		return total;
	}
}
