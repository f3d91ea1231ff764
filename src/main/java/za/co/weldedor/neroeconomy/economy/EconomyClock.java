package za.co.weldedor.neroeconomy.economy;

/**
 * The economy clock: an offset applied to wall-clock time.
 *
 * <p>Forward gaps between observations count in full only up to
 * {@link #MAX_FORWARD_STEP_MILLIS}; anything beyond that is taken out through the offset.
 * Backward wall-clock jumps are absorbed so the economy clock never runs backwards.
 */
public final class EconomyClock {
	/** Longest gap counted in full; anything beyond is subtracted from the economy clock. */
	public static final long MAX_FORWARD_STEP_MILLIS = 3L * 24L * 60L * 60L * 1000L;

	private long offsetMillis;
	private long lastWallMillis;

	public EconomyClock() {
	}

	public EconomyClock(long offsetMillis, long lastWallMillis) {
		this.offsetMillis = offsetMillis;
		// A negative saved time becomes zero, which means nothing has been observed yet.
		this.lastWallMillis = Math.max(0L, lastWallMillis);
	}

	/** Folds the gap since the last observation into the offset and returns the economy clock. */
	public synchronized long observe(long wallNow) {
		// Zero means no earlier observation. The first call only records the wall time and leaves
		// the offset alone.
		if (lastWallMillis > 0L) {
			// Example: a 5-day gap against the 3-day allowance lowers the offset by 2 days, so the
			// economy clock moves 3 days. A 10-second backward jump raises the offset by 10
			// seconds, so the clock stays where it was.
			long step = wallNow - lastWallMillis;
			if (step < 0L) {
				// Backward wall-clock jumps are paid immediately so the economy clock holds still.
				offsetMillis -= step;
			} else if (step > MAX_FORWARD_STEP_MILLIS) {
				// Only the part of the gap beyond the allowance is removed.
				offsetMillis -= step - MAX_FORWARD_STEP_MILLIS;
			}
		}
		lastWallMillis = wallNow;
		return wallNow + offsetMillis;
	}

	/**
	 * Converts an economy-clock instant to wall-clock time. Non-positive values,
	 * {@link Long#MAX_VALUE} and results that would overflow are returned unchanged.
	 */
	public synchronized long toWallMillis(long economyMillis) {
		if (economyMillis <= 0L || economyMillis == Long.MAX_VALUE) {
			return economyMillis;
		}
		try {
			return Math.subtractExact(economyMillis, offsetMillis);
		} catch (ArithmeticException overflow) {
			return economyMillis;
		}
	}

	public synchronized long offsetMillis() {
		return offsetMillis;
	}

	public synchronized long lastWallMillis() {
		return lastWallMillis;
	}
}
