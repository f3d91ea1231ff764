// Stand-in for za.co.weldedor.nerolandcore.economy.CurrencyProvider (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.economy;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface CurrencyProvider {
    default long getBalance(UUID player, Currency currency) { return 0; }
    default boolean deposit(UUID player, Currency currency, long amount) { return false; }
    default boolean withdraw(UUID player, Currency currency, long amount) { return false; }
    default boolean transfer(UUID from, UUID to, Currency currency, long amount) { return false; }
    default void forgetPlayer(UUID player) { }
}
