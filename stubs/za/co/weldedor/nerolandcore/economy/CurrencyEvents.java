// Stand-in for za.co.weldedor.nerolandcore.economy.CurrencyEvents (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.economy;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class CurrencyEvents {
    public static void onChange(Consumer<CurrencyEvents.BalanceChange> listener) { }
    protected CurrencyEvents() {}
    public record BalanceChange (UUID player, Currency currency, long oldBalance, long newBalance) {
    }
}
