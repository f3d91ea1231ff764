package za.co.weldedor.neroeconomy.goods;

/**
 * Answers: how many of this prototype fit in one booking / listing slot?
 */
@FunctionalInterface
public interface StackLimit {
	static final int DEFAULT = 64;

	/**
	 * @param item    the item id
	 * @param payload the prototype id
	 * @return the maximum number of items that can be held in the slot
	 */
	int limit(String item, int payload);

	static StackLimit of(int limit) {
		return (item, payload) -> limit;
	}

	default int limitOf(Lot lot) {
		// Clamped to at least 1 so split and merge always make progress, even when limit returns 0
		// or a negative number.
		return Math.max(1, limit(lot.item(), lot.payload()));
	}
}
