// Stand-in for za.co.weldedor.nerolandcore.economy.CurrencyEvents: balance-change listeners fed by CurrencyApi.
package za.co.weldedor.nerolandcore.economy;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CurrencyEvents {
    private static final List<Consumer<BalanceChange>> LISTENERS = new CopyOnWriteArrayList<>();

    protected CurrencyEvents() {}

    public static void onChange(Consumer<CurrencyEvents.BalanceChange> listener) {
        LISTENERS.add(listener);
    }

    /** Delivers to every listener in order; a listener's exception reaches the caller. */
    static void fire(BalanceChange change) {
        for (Consumer<BalanceChange> listener : LISTENERS) {
            listener.accept(change);
        }
    }

    public record BalanceChange(UUID player, Currency currency, long oldBalance, long newBalance) {
    }
}
