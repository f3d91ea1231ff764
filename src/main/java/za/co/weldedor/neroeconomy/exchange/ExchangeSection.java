package za.co.weldedor.neroeconomy.exchange;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.ExchangeApi;
import za.co.weldedor.neroeconomy.api.StockType;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.sibling.EconomyEventBus;

/**
 * Every exchange ledger row plus its step cursor: listings (states), the
 * index, the real portfolio book, the practice book and the last dividend
 * run, persisted together as one record.
 */
public final class ExchangeSection extends EconomySection {
    /** Hard cap on listing rows. */
    public static final int MAX_STATES = 256;
    /** Four days: a lot acquired at least this long ago always counts as seasoned. */
    private static final long SEASONED_AFTER_MILLIS = 345_600_000L;

    /** Per-step inputs for {@link #step}. */
    public interface Inputs {
        /** Standard-normal draw for one listing id. */
        double gaussian(String stockId);

        /** Recent trade volume for one listing; zero by default. */
        default long volume(StockDefinition stock) {
            return 0L;
        }

        /** Price shock factor for one listing; 1.0 means none. */
        default double shock(StockDefinition stock) {
            return 1.0D;
        }
    }

    /**
     * Insertion order is the order of delisted(), the trailing groups of quotes() and the saved
     * "stocks" list.
     */
    private final Map<String, StockState> states = new LinkedHashMap<>();
    private IndexState index = new IndexState();
    /**
     * -1 means no step has run yet; isEmpty and fromData rely on that value.
     */
    private long lastStep = -1L;

    private final ExchangeDesk desk = new ExchangeDesk(this);
    /**
     * These callbacks reenter this section's monitor, which works only because Java monitors are
     * reentrant.
     */
    private final PracticeBook practice = new PracticeBook(new PracticeBook.Market() {
        @Override public Listing listing(ExchangeEnv env, String id) { return ExchangeSection.this.listing(env, id); }
        @Override public long now() { return ExchangeSection.this.now(); }
        @Override public long seasonedBefore(long now) { return ExchangeSection.this.seasonedBefore(now); }
        @Override public long[] dividendTerms(StockRegistry registry, String id) { return ExchangeSection.this.dividendTerms(registry, id); }
        @Override public boolean frozen() { return EconomyHealth.frozen(); }
        @Override public void changed() { ExchangeSection.this.setDirty(); }
    }, this);
    private DividendRun dividends = DividendRun.NONE;

    /** The owning ledger's section for a live server. */
    public static ExchangeSection get(MinecraftServer server) {
        return EconomyStore.get(server).exchange();
    }

    // ---------------------------------------------------------- reconcile -

    /**
     * Bring the listings in line with the config registry: new ids list,
     * a rename updates the carried key, and an id that disappeared is
     * delisted rather than deleted. Bounded by {@link #MAX_STATES}; clears a
     * listing's delisted flag if the id came back. Returns whether anything
     * changed.
     */
    public synchronized boolean reconcile(StockRegistry registry) {
        if (registry == null || !registry.available()) {
            return false;
        }
        boolean changed = false;
        for (StockDefinition stock : registry.stocks()) {
            StockState state = states.get(stock.id());
            if (state == null) {
                // At the cap a new id is skipped, not listed, and is retried on every later
                // reconcile.
                if (states.size() >= MAX_STATES) {
                    continue;
                }
                states.put(stock.id(), StockState.listed(stock));
                changed = true;
            } else if (state.delisted || !state.nameKey.equals(stock.nameKey())) {
                // A returning id keeps its old price and history.
                state.delisted = false;
                state.nameKey = stock.nameKey();
                changed = true;
            }
        }
        for (StockState state : states.values()) {
            if (!state.delisted && registry.get(state.id) == null) {
                state.delisted = true;
                // Delisting also clears any halt.
                state.haltedUntil = -1L;
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /** Drop one delisted listing row once neither book holds that id. Returns success. */
    public synchronized boolean removeDelisted(String id) {
        StockState state = id == null ? null : states.get(id);
        // A row is kept while either book still holds the id, so its holders are never orphaned.
        if (state == null || !state.delisted || desk.anyHolds(id) || practice.anyHolds(id)) {
            return false;
        }
        states.remove(id);
        setDirty();
        return true;
    }

    // --------------------------------------------------------------- step -

    /**
     * Advance the market one step: each live listing, in registry order,
     * splits when due and then moves by its draw from {@code inputs}; the
     * index follows with the mean price ratio. A step at or below
     * {@link #lastStep} is ignored.
     */
    public synchronized boolean step(StockRegistry registry, ExchangeSettings settings,
                                     long absoluteStep, long stepMillis, Inputs inputs) {
        if (registry == null || !registry.available() || settings == null || inputs == null
                || !settings.enabled() || stepMillis < 1L || absoluteStep < 0L
                || absoluteStep <= lastStep) {
            return false;
        }
        // Reconcile first so ids added to the registry move in this same step.
        reconcile(registry);
        long day = PriceModel.dayOf(absoluteStep, stepMillis);
        double ratioSum = 0.0D;
        int active = 0;
        for (StockDefinition stock : registry.stocks()) {
            StockState state = states.get(stock.id());
            if (state == null || state.delisted) {
                continue;
            }
            // Long.MIN_VALUE marks a listing that has never stepped, so a fresh listing never
            // splits on its first step.
            if (state.day != Long.MIN_VALUE && state.day != day && state.splitDue()) {
                state.split(day);
                // Both books split in the same step as the listing, before the price moves.
                desk.split(state.id, StockState.SPLIT_FACTOR);
                practice.split(state.id, StockState.SPLIT_FACTOR);
            }
            long before = state.price;
            PriceModel.advance(stock, state, settings, absoluteStep, stepMillis,
                    inputs.gaussian(stock.id()), inputs.volume(stock), inputs.shock(stock));
            // Sum of price ratios for the mean: 100 to 110 and 200 to 190 give 1.10 and 0.95, mean
            // 1.025.
            ratioSum += state.price / (double) before;
            active++;
        }
        if (this.index.splitDue(day)) {
            this.index.split(day);
            desk.split("neroeconomy:index", 10);
            practice.split("neroeconomy:index", 10);
        }
        // With no live listing the ratio is 1.0, avoiding 0/0.
        this.index.advance(day, active, active == 0 ? 1.0D : ratioSum / active);
        // Recorded only after every listing and the index have moved.
        lastStep = absoluteStep;
        setDirty();
        return true;
    }

    // ----------------------------------------------------------- writers -

    /** The real portfolio book. */
    public ExchangeDesk desk() { return desk; }

    /** The practice book. */
    public PracticeBook practice() { return practice; }

    /** Every credit parked in the exchange right now. */
    public long held() { return desk.held(); }

    /** The last dividend epoch's receipt, or {@link DividendRun#NONE}. */
    public synchronized DividendRun dividends() { return dividends; }

    /**
     * The current mid price and spread for one id, or the reason it cannot
     * be traded. The index trades while any listing is live; a delisted
     * listing reports the steady spread, a halted one reports HALTED.
     */
    public synchronized Listing listing(ExchangeEnv env, String id) {
        if (env == null || id == null) {
            return Listing.refused(TradeResult.UNKNOWN_STOCK);
        }
        TradingTerms terms = env.terms();
        if ("neroeconomy:index".equals(id)) {
            // The index trades while at least one row is not delisted, even if that row is gone
            // from the registry.
            for (StockState state : states.values()) {
                if (!state.delisted) {
                    return new Listing(TradeResult.OK, index.price, terms.spreadIndexBps());
                }
            }
            return Listing.refused(TradeResult.UNKNOWN_STOCK);
        }
        StockState state = states.get(id);
        if (state == null) {
            return Listing.refused(TradeResult.UNKNOWN_STOCK);
        }
        if (state.delisted) {
            // A delisted row still reports its last price so a payout can value it at the steady
            // spread.
            return new Listing(TradeResult.DELISTED, state.price, terms.spreadSteadyBps());
        }
        StockDefinition stock = env.registry().get(id);
        if (stock == null) {
            // A live row missing from the registry cannot be traded until reconcile delists it.
            return Listing.refused(TradeResult.UNKNOWN_STOCK);
        }
        return new Listing(state.halted(lastStep) ? TradeResult.HALTED : TradeResult.OK,
                state.price, terms.spreadBps(stock.type()));
    }

    /**
     * Dividend prerequisites: {@code {price, round(dividendYield * 100)}},
     * or null when the listing is unknown, delisted or pays no dividend.
     * Halting does not suspend payment.
     */
    synchronized long[] dividendTerms(StockRegistry registry, String id) {
        StockState state = id == null ? null : states.get(id);
        if (state == null || state.delisted || registry == null) {
            return null;
        }
        StockDefinition stock = registry.get(id);
        if (stock == null || stock.dividendYield() <= 0.0D) {
            return null;
        }
        // Yield percent to basis points: a yield of 2.5 gives 250.
        return new long[] {state.price, Math.round(stock.dividendYield() * 100.0D)};
    }

    /**
     * The cut-off time for seasoned holdings: the later of the start of the
     * last paid dividend day and four days before {@code now}.
     */
    synchronized long seasonedBefore(long now) {
        // Day number to epoch millis: day 9 gives 777_600_000. Before any dividend, MIN_VALUE
        // leaves only the four-day cut-off.
        long paid = dividends.happened() ? dividends.day() * PriceModel.DAY_MILLIS : Long.MIN_VALUE;
        return Math.max(paid, now - SEASONED_AFTER_MILLIS);
    }

    /** Pay the dividend epoch for {@code day} once; a repeat or an older day is inert. */
    public synchronized DividendRun payDividends(ExchangeEnv env, long day) {
        // Every refusal returns the previous receipt unchanged.
        if (env == null || owner() == null || EconomyHealth.frozen() || !env.terms().enabled()) {
            return dividends;
        }
        if (!env.registry().available()) {
            return dividends;
        }
        // Makes each day's epoch pay at most once and never lets an older day run after a newer
        // one.
        if (dividends.happened() && day <= dividends.day()) {
            return dividends;
        }
        dividends = desk.payDividends(env, day);
        practice.payDividends(env, day);
        setDirty();
        EconomyEventBus.dividends(dividends.day(), dividends.paid(),
                dividends.denominator() <= 0L ? 0.0D : dividends.numerator() / (double) dividends.denominator(),
                env.registry().stocks().size());
        // Settle after paying so both books reflect the credited dividends.
        settle(env);
        return dividends;
    }

    /** Pay every pending delisting and drop its rows; returns total credits paid. */
    public synchronized int payOutDelisted(ExchangeEnv env) {
        if (env == null || owner() == null || EconomyHealth.frozen()) {
            return 0;
        }
        int paid = 0;
        // delisted() returns a new list, so removing rows inside this loop is safe for the
        // iteration.
        for (String id : delisted()) {
            StockState state = states.get(id);
            // Holders are paid the bid at the steady spread from the last price.
            long bid = ExchangeMath.bid(state.price, env.terms().spreadSteadyBps());
            paid += desk.payOutDelisted(env, id, bid);
            practice.payOutDelisted(env, id, bid);
            // If a book still holds the id, the row stays and is walked again next time.
            removeDelisted(id);
        }
        return paid;
    }

    /** Settle matured bonds in both books; nothing happens while the economy is frozen. */
    public synchronized int matureBonds(ExchangeEnv env, long now) {
        if (owner() == null || EconomyHealth.frozen()) {
            return 0;
        }
        practice.matureBonds(now);
        return desk.matureBonds(env, now);
    }

    /** Settle both books at the current time and purge idle practice accounts. */
    public synchronized void settle(ExchangeEnv env) {
        if (env == null || owner() == null) {
            return;
        }
        long now = now();
        desk.settle(env.terms(), now);
        practice.settle(env.terms(), now);
        // floorDiv keeps the day number correct for negative times.
        practice.purgeIdle(Math.floorDiv(now, PriceModel.DAY_MILLIS));
    }

    /** Forget one player across the real and practice books. */
    public synchronized long forgetPlayer(UUID player) {
        practice.forget(player);
        // Only the real book's count is returned; the practice book is cleared without one.
        return desk.forgetPlayer(player);
    }

    /** One JSON object: real book plus the practice book under "practice". */
    public synchronized JsonObject exportFor(UUID player) {
        JsonObject out = desk.exportFor(player);
        out.add("practice", practice.exportFor(player));
        return out;
    }

    EconomyStore store() {
        return owner();
    }

    private long now() {
        EconomySavedData ledger = ledger();
        // Without a ledger the clock reads 0.
        return ledger == null ? 0L : ledger.now();
    }

    // -------------------------------------------------------------- reads -

    public synchronized long lastStep() {
        return lastStep;
    }

    public synchronized StockState state(String id) {
        return id == null ? null : states.get(id);
    }

    public synchronized IndexState index() {
        return index;
    }

    public synchronized int size() {
        return states.size();
    }

    /** The delisted listings, for the payout epoch to walk. */
    public synchronized List<String> delisted() {
        List<String> out = new ArrayList<>();
        for (StockState state : states.values()) {
            if (state.delisted) {
                out.add(state.id);
            }
        }
        return out;
    }

    /** Whether a live listing is halted right now; unknown or delisted ids answer false. */
    public synchronized boolean halted(String id) {
        StockState state = id == null ? null : states.get(id);
        return state != null && !state.delisted && state.halted(lastStep);
    }

    // -------------------------------------------- ExchangeApi projection --

    /**
     * Live listings in registry order, then delisted listings, then live
     * listings missing from the registry.
     */
    public synchronized List<ExchangeApi.StockQuote> quotes(StockRegistry registry) {
        List<ExchangeApi.StockQuote> out = new ArrayList<>(states.size());
        if (registry != null) {
            for (StockDefinition stock : registry.stocks()) {
                StockState state = states.get(stock.id());
                if (state != null && !state.delisted) {
                    out.add(quote(state, stock));
                }
            }
        }
        for (StockState state : states.values()) {
            if (state.delisted) {
                out.add(quote(state, null));
            }
        }
        for (StockState state : states.values()) {
            // With no registry every live row falls into this last group.
            if (!state.delisted && (registry == null || registry.get(state.id) == null)) {
                out.add(quote(state, null));
            }
        }
        return out;
    }

    public synchronized Optional<ExchangeApi.StockQuote> quote(String id, StockRegistry registry) {
        StockState state = id == null ? null : states.get(id);
        if (state == null) {
            return Optional.empty();
        }
        // Delisted rows never consult the registry, so their quote shows STEADY with no
        // description, sector or yield.
        return Optional.of(quote(state, registry == null || state.delisted ? null : registry.get(id)));
    }

    private ExchangeApi.StockQuote quote(StockState state, StockDefinition stock) {
        boolean halted = !state.delisted && state.halted(lastStep);
        if (stock == null) {
            return new ExchangeApi.StockQuote(state.id, state.nameKey, "", "",
                    StockType.STEADY, state.price, state.dayOpen, state.dayChangeBps(),
                    halted, state.delisted, 0.0D, state.startCents);
        }
        return new ExchangeApi.StockQuote(state.id, stock.nameKey(), stock.descriptionKey(),
                stock.sector(), stock.type(), state.price, state.dayOpen, state.dayChangeBps(),
                halted, state.delisted, stock.dividendYield(), state.startCents);
    }

    public synchronized ExchangeApi.IndexQuote indexQuote() {
        int members = 0;
        // Counts every row that is not delisted, matching when listing() lets the index trade.
        for (StockState state : states.values()) {
            if (!state.delisted) {
                members++;
            }
        }
        return new ExchangeApi.IndexQuote("neroeconomy:index", "stock.neroeconomy.index",
                "stock.neroeconomy.index.description", index.price, index.dayOpen,
                index.dayChangeBps(), members);
    }

    public synchronized Optional<ExchangeApi.History> history(String id) {
        if ("neroeconomy:index".equals(id)) {
            return Optional.of(history(index.history));
        }
        StockState state = id == null ? null : states.get(id);
        return state == null ? Optional.empty() : Optional.of(history(state.history));
    }

    private static ExchangeApi.History history(PriceHistory history) {
        return new ExchangeApi.History(boxed(history.recent()), boxed(history.daily()));
    }

    private static List<Long> boxed(long[] values) {
        List<Long> out = new ArrayList<>(values.length);
        for (long v : values) {
            out.add(v);
        }
        // An unmodifiable copy, so callers cannot alter the quote history.
        return List.copyOf(out);
    }

    @Override
    public synchronized boolean isEmpty() {
        // True only while every part still holds the value a new section starts with.
        return states.isEmpty() && lastStep == -1L && index.untouched() && desk.isEmpty()
                && practice.isEmpty() && !dividends.happened();
    }

    // ------------------------------------------------------------- codec -

    public static final Codec<ExchangeSection> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("last_step", -1L).forGetter(s -> s.lastStep),
            StockState.CODEC.listOf().optionalFieldOf("stocks", List.of()).forGetter(ExchangeSection::stateRows),
            IndexState.CODEC.optionalFieldOf("index").forGetter(ExchangeSection::indexRow),
            ExchangeDesk.Row.CODEC.listOf().optionalFieldOf("portfolios", List.of())
                    .forGetter(s -> s.desk.rows()),
            PracticeBook.Row.CODEC.listOf().optionalFieldOf("practice", List.of())
                    .forGetter(s -> s.practice.rows()),
            DividendRun.CODEC.optionalFieldOf("dividends", DividendRun.NONE)
                    .forGetter(s -> s.dividends)
    ).apply(instance, ExchangeSection::fromData));

    private synchronized List<StockState> stateRows() {
        // A new list, so encoding walks a copy of the rows rather than the live map.
        return new ArrayList<>(states.values());
    }

    private synchronized Optional<IndexState> indexRow() {
        // An untouched index is left out of the saved data and rebuilt fresh on load.
        return index.untouched() ? Optional.empty() : Optional.of(index);
    }

    private static ExchangeSection fromData(long lastStep, List<StockState> stocks,
            Optional<IndexState> index, List<ExchangeDesk.Row> portfolios,
            List<PracticeBook.Row> practice, DividendRun dividends) {
        ExchangeSection section = new ExchangeSection();
        section.desk.load(portfolios);
        section.practice.load(practice);
        section.dividends = dividends == null ? DividendRun.NONE : dividends;
        // Values below -1 read back as "never stepped".
        section.lastStep = Math.max(-1L, lastStep);
        for (StockState row : stocks) {
            // Null rows, invalid ids and repeats are skipped; the first row for an id wins.
            if (row == null || !StockDefinition.validId(row.id) || section.states.containsKey(row.id)) {
                continue;
            }
            if (section.states.size() >= MAX_STATES) {
                // Rows past the cap are dropped from the loaded data.
                break;
            }
            section.states.put(row.id, row);
        }
        // With no saved index the fresh IndexState from construction stays.
        index.ifPresent(saved -> section.index = saved);
        return section;
    }
}
