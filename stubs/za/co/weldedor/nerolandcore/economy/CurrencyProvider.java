// Stand-in for za.co.weldedor.nerolandcore.economy.CurrencyProvider: the backend that holds balances (the mod implements it).
package za.co.weldedor.nerolandcore.economy;

import java.util.UUID;

public interface CurrencyProvider {
    long getBalance(UUID player, Currency currency);

    boolean deposit(UUID player, Currency currency, long amount);

    boolean withdraw(UUID player, Currency currency, long amount);

    boolean transfer(UUID from, UUID to, Currency currency, long amount);

    default void forgetPlayer(UUID player) { }
}
