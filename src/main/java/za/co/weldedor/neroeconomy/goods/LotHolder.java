package za.co.weldedor.neroeconomy.goods;

import java.util.function.Consumer;

/**
 * Anything presently holding inventory bookings.
 */
@FunctionalInterface
public interface LotHolder {
	/**
	 * Every inventory booking currently held.
	 *
	 * @param sink receives each booking
	 */
	void forEachLot(Consumer<Lot> sink);
}
