/*
 * Keeps one shareholder's share lots, keyed by stock id in insertion order, along with a list of
 * bonds and a record of the last dividend paid. The codec saves and restores this state through
 * fromData and the two row getters, and loading drops bad entries. The share-cost, principal and
 * interest totals are each summed with ExchangeMath.add, and invested and held build on those
 * sums. Package methods let the exchange create, trim and remove lots, add and remove bonds,
 * record a dividend and settle every lot in one pass.
 */
package za.co.weldedor.neroeconomy.exchange;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** A shareholder's shares (one lot per stock) and bonds. */
public final class Portfolio {
    /**
     * If a field is missing, it decodes as an empty list, Long.MIN_VALUE for the dividend day or 0
     * for the dividend, so a bare object loads as an empty portfolio.
     */
    static final Codec<Portfolio> CODEC = RecordCodecBuilder.create(i -> i.group(
        Holding.CODEC.listOf().optionalFieldOf("holdings", List.of()).forGetter(Portfolio::holdingRows),
        Bond.CODEC.listOf().optionalFieldOf("bonds", List.of()).forGetter(Portfolio::bondRows),
        Codec.LONG.optionalFieldOf("dividend_day", Long.MIN_VALUE).forGetter(p -> p.dividendDay),
        Codec.LONG.optionalFieldOf("dividend", 0L).forGetter(p -> p.dividend)
    ).apply(i, Portfolio::fromData));

    private final Map<String, Holding> holdings = new LinkedHashMap<>();
    private final List<Bond> bonds = new ArrayList<>();
    private long dividendDay = Long.MIN_VALUE;
    private long dividend;

    private static Portfolio fromData(
        List<Holding> rows, List<Optional<Bond>> bonds,
        long dividendDay, long dividend
    ) {
        Portfolio portfolio = new Portfolio();
        for (Holding holding : rows) {
            // Null and empty lots are skipped, and putIfAbsent keeps the first row for a stock id,
            // so any later duplicate is dropped.
            if (holding != null && !holding.isEmpty()) portfolio.holdings.putIfAbsent(holding.stockId(), holding);
        }
        // Bonds decode as Optionals, and empty entries are skipped.
        for (Optional<Bond> bond : bonds) bond.ifPresent(portfolio.bonds::add);
        portfolio.dividendDay = dividendDay;
        // A negative saved dividend is clamped to zero, the same rule paidDividend applies.
        portfolio.dividend = Math.max(0L, dividend);
        return portfolio;
    }

    private List<Holding> holdingRows() { return new ArrayList<>(holdings.values()); }
    /**
     * Each bond is wrapped in Optional to match the List<Optional<Bond>> shape that fromData
     * takes.
     */
    private List<Optional<Bond>> bondRows() { return bonds.stream().map(Optional::of).toList(); }

    public Holding holding(String stockId) {
        // A null stock id returns null instead of looking up a null key.
        return stockId == null ? null : holdings.get(stockId);
    }

    public List<Holding> holdings() { return new ArrayList<>(holdings.values()); }
    public List<Bond> bonds() { return List.copyOf(bonds); }

    public int bondCount() { return bonds.size(); }

    public Bond bond(UUID id) {
        // This is a linear scan, and it returns null when no bond has the id.
        for (Bond bond : bonds) if (bond.id().equals(id)) return bond;
        return null;
    }

    public long shareCost() {
        long total = 0L;
        for (Holding holding : holdings.values()) total = ExchangeMath.add(total, holding.cost());
        return total;
    }

    public long bondPrincipal() {
        long total = 0L;
        for (Bond bond : bonds) total = ExchangeMath.add(total, bond.principal());
        return total;
    }

    public long bondInterest() {
        long total = 0L;
        for (Bond bond : bonds) total = ExchangeMath.add(total, bond.interest());
        return total;
    }

    /** What the player actually committed to the market. */
    public long invested() { return ExchangeMath.add(shareCost(), bondPrincipal()); }

    /** Invested money plus coupons the player still has coming. */
    public long held() { return ExchangeMath.add(invested(), bondInterest()); }

    public boolean isEmpty() { return holdings.isEmpty() && bonds.isEmpty(); }

    /** Day the last dividend was paid, or {@code Long.MIN_VALUE} if none yet. */
    public long dividendDay() { return dividendDay; }
    /** Last dividend paid. */
    public long dividend() { return dividend; }

    Holding holdingFor(String stockId) {
        // An unknown stock id gets a new Holding built from the id, and that lot stays in the map
        // until dropIfEmpty or remove takes it out.
        return holdings.computeIfAbsent(stockId, Holding::new);
    }

    void dropIfEmpty(String stockId) {
        Holding holding = holdings.get(stockId);
        // The lot is removed only when it is present and empty, so calling this after a partial
        // sell leaves the remaining units in place.
        if (holding != null && holding.isEmpty()) holdings.remove(stockId);
    }

    Holding remove(String stockId) { return holdings.remove(stockId); }

    void add(Bond bond) { bonds.add(bond); }
    boolean remove(Bond bond) { return bonds.remove(bond); }

    void paidDividend(long day, long amount) {
        dividendDay = day;
        // A negative amount is stored as zero.
        dividend = Math.max(0L, amount);
    }

    boolean settle(long now, long holdMillis, long seasonedBefore) {
        boolean changed = false;
        // The |= operator, rather than ||, makes every lot settle even after an earlier one has
        // reported a change.
        for (Holding holding : holdings.values()) changed |= holding.settle(now, holdMillis, seasonedBefore);
        return changed;
    }
}
