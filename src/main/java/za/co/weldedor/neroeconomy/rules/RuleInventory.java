package za.co.weldedor.neroeconomy.rules;

import java.util.Map;

import za.co.weldedor.neroeconomy.goods.Lot;

/**
 * The inventory a rule reads availability from when it sells, and banks purchases into when it
 * buys.
 */
public interface RuleInventory {
    /** @return whether the bound inventory can currently be reached */
    boolean reachable();

    /** Pristine quantity of {@code key} on hand. */
    long available(String key);

    /** Item → total count map. */
    Map<String, Long> goods();

    /** Removes exactly {@code lot}; {@code false} when it can't. */
    boolean take(Lot lot);

    /** Deposits {@code lot}. */
    void put(Lot lot);

    /** How many more of {@code key} would fit right now. */
    long room(String key);
}
