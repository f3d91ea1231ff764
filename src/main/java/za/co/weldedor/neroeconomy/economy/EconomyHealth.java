package za.co.weldedor.neroeconomy.economy;

/**
 * Process-wide economy-health latch.
 */
public final class EconomyHealth {
	/** Message shown to players while the economy is paused. */
	public static final String FROZEN_KEY = "message.neroeconomy.frozen";
	/** Message shown while the market is closed. */
	public static final String MARKET_CLOSED_KEY = "message.neroeconomy.market_closed";

	/**
	 * volatile, so a freeze set on one thread is seen by readers on other threads without locking.
	 */
	private static volatile boolean frozen;

	private EconomyHealth() {
	}

	public static boolean frozen() {
		return frozen;
	}

	public static void freeze() {
		frozen = true;
	}

	public static void clear() {
		frozen = false;
	}
}
