// Stand-in for za.co.weldedor.nerolandcore.economy.CurrencyApi: the cross-mod currency entry point over one provider.
package za.co.weldedor.nerolandcore.economy;

import java.util.UUID;
import java.util.function.Predicate;

/**
 * Calls run the provider synchronously on the caller's thread. After a successful change, a
 * BalanceChange is fired for each player whose balance moved; listener exceptions propagate.
 */
public class CurrencyApi {
    private static volatile CurrencyProvider provider;

    protected CurrencyApi() {}

    public static void setProvider(CurrencyProvider newProvider) {
        provider = newProvider;
    }

    public static long getBalance(UUID player, Currency currency) {
        CurrencyProvider current = provider;
        return current == null ? 0L : current.getBalance(player, currency);
    }

    public static boolean deposit(UUID player, Currency currency, long amount) {
        return change(player, currency, current -> current.deposit(player, currency, amount));
    }

    public static boolean withdraw(UUID player, Currency currency, long amount) {
        return change(player, currency, current -> current.withdraw(player, currency, amount));
    }

    /** Runs a one-player change on the provider and fires its BalanceChange when it succeeds. */
    private static boolean change(UUID player, Currency currency, Predicate<CurrencyProvider> call) {
        CurrencyProvider current = provider;
        if (current == null) {
            return false;
        }
        long before = current.getBalance(player, currency);
        boolean ok = call.test(current);
        if (ok) {
            changed(current, player, currency, before);
        }
        return ok;
    }

    public static boolean transfer(UUID from, UUID to, Currency currency, long amount) {
        CurrencyProvider current = provider;
        if (current == null) {
            return false;
        }
        long fromBefore = current.getBalance(from, currency);
        long toBefore = current.getBalance(to, currency);
        boolean ok = current.transfer(from, to, currency, amount);
        if (ok) {
            changed(current, from, currency, fromBefore);
            if (to != null && !to.equals(from)) {
                changed(current, to, currency, toBefore);
            }
        }
        return ok;
    }

    private static void changed(CurrencyProvider current, UUID player, Currency currency, long before) {
        long after = current.getBalance(player, currency);
        if (player != null && after != before) {
            CurrencyEvents.fire(new CurrencyEvents.BalanceChange(player, currency, before, after));
        }
    }
}
