/*
 * Gives read-only views of the exchange's stocks, composite index, sectors, price history and bond
 * rates. Each server-based getter returns an empty result for a null server. Otherwise it reads
 * the EconomyStore's exchange section through section(), which may reconcile that section with
 * StockData first, so a read can change section state. Sector quotes are rebuilt from the full
 * stock list on every call. Bond quotes come from config alone and need no server.
 */
package za.co.weldedor.neroeconomy.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.exchange.BondTerm;
import za.co.weldedor.neroeconomy.exchange.ExchangeSection;
import za.co.weldedor.neroeconomy.exchange.ExchangeSettings;
import za.co.weldedor.neroeconomy.exchange.StockData;
import za.co.weldedor.neroeconomy.sibling.Sectors;

/**
 * Read-only presentation for the exchange. Monetary amounts are integer cents.
 */
public final class ExchangeApi {
    public static final String INDEX_ID = "neroeconomy:index";

    private ExchangeApi() {}

    /**
     * Basis points are hundredths of a percent, so a dayChangeBasisPoints of 125 means a 1.25%
     * move since the day's open.
     */
    public record StockQuote(String id, String nameKey, String descriptionKey, String sector, StockType type,
                             long priceCents, long dayOpenCents, int dayChangeBasisPoints, boolean halted,
                             boolean delisted, double dividendYieldPercent, long startCents) {}

    public record IndexQuote(String id, String nameKey, String descriptionKey, long priceCents, long dayOpenCents,
                             int dayChangeBasisPoints, int members) {}

    public record History(List<Long> recentCents, List<Long> dailyCents) {}

    public record BondQuote(String id, String nameKey, int days, int rateBasisPoints) {}

    public record SectorQuote(String sector, long indexCents, long dayOpenCents,
                              int dayChangeBasisPoints, int members) {}

    /**
     * This recomputes every sector from a fresh stocks() snapshot on each call, so it costs a full
     * reconcile and quote pass.
     */
    public static List<SectorQuote> sectors(MinecraftServer server) {
        return Sectors.of(stocks(server));
    }

    public static Optional<SectorQuote> sector(MinecraftServer server, String sector) {
        if (sector == null) return Optional.empty();
        // The sector name must match exactly, including case, and the first matching quote wins.
        return sectors(server).stream().filter(quote -> quote.sector().equals(sector)).findFirst();
    }

    public static boolean enabled() {
        return EconomyConfig.EXCHANGE_ENABLED.get();
    }

    public static List<StockQuote> stocks(MinecraftServer server) {
        if (server == null) return List.of();
        // The copy gives callers a list they cannot modify.
        return List.copyOf(section(server).quotes(StockData.forServer(server)));
    }

    public static Optional<StockQuote> stock(MinecraftServer server, String id) {
        if (server == null || id == null) return Optional.empty();
        return section(server).quote(id, StockData.forServer(server));
    }

    public static Optional<IndexQuote> index(MinecraftServer server) {
        if (server == null) return Optional.empty();
        // For a non-null server the result is always present, because indexQuote() is wrapped with
        // Optional.of.
        return Optional.of(section(server).indexQuote());
    }

    public static Optional<History> history(MinecraftServer server, String id) {
        if (server == null || id == null) return Optional.empty();
        return section(server).history(id);
    }

    public static List<BondQuote> bonds() {
        // Rates are read from config on each call. There is one quote per BondTerm constant, in
        // declaration order.
        ExchangeSettings settings = ExchangeSettings.fromConfig();
        List<BondQuote> out = new ArrayList<>();
        for (BondTerm term : BondTerm.values()) {
            out.add(new BondQuote(term.key(), term.translationKey(), term.days(), settings.bondRateBps(term)));
        }
        return List.copyOf(out);
    }

    // Reconciles the section with the stock data unless the exchange is off or the economy is frozen.
    private static ExchangeSection section(MinecraftServer server) {
        ExchangeSection section = EconomyStore.get(server).exchange();
        // Every getter here that takes a server, except bonds, goes through this method, so quotes
        // reflect the latest StockData. When the exchange is off or the economy is frozen, callers
        // get the section's current state without a reconcile.
        if (enabled() && !EconomyHealth.frozen()) section.reconcile(StockData.forServer(server));
        return section;
    }
}
