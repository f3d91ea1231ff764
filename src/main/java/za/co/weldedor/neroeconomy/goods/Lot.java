package za.co.weldedor.neroeconomy.goods;

/**
 * An exact quantity of goods: a vanilla item id, how many, and (usually) which
 * prototype. Contains no money.
 *
 * <p>{@code payload} names a prototype by registry id. 0 means pristine:
 * the bare item with default components. Positive ids name stacks in
 * {@link GoodsSection}.
 */
public record Lot(String item, int count, int payload) {
	/** Marks a lot whose item carries no custom components. */
	public static final int PRISTINE = 0;

	/**
	 * The same length cap applies to lots and to keys.
	 */
	public static final int MAX_ITEM_LENGTH = 256;

	public record Key(String item, int payload) {
		public Key {
			// A key has no count. Payload 0 (pristine) and positive ids are accepted.
			if (!validItem(item) || payload < 0) throw new IllegalArgumentException("Invalid goods key");
		}

		public boolean pristine() {
			return payload == PRISTINE;
		}
	}

	public Lot {
		// Count must be at least 1, so withCount(0) throws. Callers remove a lot instead of
		// zeroing it.
		if (!valid(item, count, payload)) throw new IllegalArgumentException("Invalid lot");
	}

	public static Lot of(String item, int count) {
		return new Lot(item, count, PRISTINE);
	}

	public static boolean valid(String item, int count, int payload) {
		return validItem(item) && count >= 1 && payload >= PRISTINE;
	}

	private static boolean validItem(String item) {
		return item != null && !item.isBlank() && item.length() <= MAX_ITEM_LENGTH;
	}

	public boolean pristine() {
		return payload == PRISTINE;
	}

	public Key key() {
		return new Key(item, payload);
	}

	/** True when two lots could share one container. */
	public boolean sameGoods(Lot other) {
		// Count is ignored; only the item and the prototype must match.
		return other != null && payload == other.payload && item.equals(other.item);
	}

	public boolean is(String otherItem, int otherPayload) {
		return payload == otherPayload && item.equals(otherItem);
	}

	public Lot withCount(int newCount) {
		return new Lot(item, newCount, payload);
	}
}
