// Stand-in for za.co.weldedor.nerolandcore.economy.CurrencyApi (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.economy;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class CurrencyApi {
    public static void setProvider(CurrencyProvider provider) { }
    public static long getBalance(UUID player, Currency currency) { return 0; }
    public static boolean transfer(UUID from, UUID to, Currency currency, long amount) { return false; }
    public static boolean withdraw(UUID player, Currency currency, long amount) { return false; }
    public static boolean deposit(UUID player, Currency currency, long amount) { return false; }
    protected CurrencyApi() {}
}
