/*
 * Keeps simulated cash balances and portfolios keyed by player account id in insertion order, up
 * to MAX_ACCOUNTS. Quote methods call only gate, which checks the frozen, invalid and exchange-off
 * cases. The buy, sell, bond and reset methods call act, which adds the per-account rate limit. A
 * trade first prices a quote through Quotes against the simulated balance, then debits or credits
 * that balance, updates the Portfolio, stamps the day of activity and calls market.changed().
 * Accounts are created lazily, by open or by reset. Engine-driven maintenance pays dividends,
 * matures bonds, pays out delistings, applies splits, settles lots and purges idle accounts, while
 * rows and load convert to and from Row for saving.
 */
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

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.trade.Accounts;

/**
 * Simulated accounts. Each trades against the shared listings but never moves
 * real money, and each has its own one-per-day reset.
 *
 * <p>Every public and package operation runs under the {@code lock} handed in
 * by the engine. The book reaches the market and its clock only through the
 * {@link Market} boundary, and reports state changes through {@code changed}.
 */
public final class PracticeBook {
    /** Most simulated accounts the book will hold. */
    public static final int MAX_ACCOUNTS = 65536;
    /** Days without activity after which an account is purged. */
    public static final long IDLE_DAYS = 30L;

    /**
     * Mutable per-account state. Both resetDay and activeDay are day indexes from day(), and
     * resetDay stays Long.MIN_VALUE until the first reset.
     */
    private static final class Account {
        long balance;
        long resetDay = Long.MIN_VALUE;
        long activeDay;
        final Portfolio portfolio;

        Account(long balance, long day, Portfolio portfolio) {
            this.balance = balance;
            this.activeDay = day;
            this.portfolio = portfolio;
        }
    }

    /** One line of the file format. */
    record Row(String account, long balance, long resetDay, long activeDay, Portfolio portfolio) {
        /**
         * If a field is missing, it decodes as a zero balance, no reset, active day 0 and a fresh
         * empty Portfolio. Encoding always writes the portfolio.
         */
        static final Codec<Row> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("account").forGetter(Row::account),
            Codec.LONG.optionalFieldOf("play_balance", 0L).forGetter(Row::balance),
            Codec.LONG.optionalFieldOf("reset_day", Long.MIN_VALUE).forGetter(Row::resetDay),
            Codec.LONG.optionalFieldOf("active_day", 0L).forGetter(Row::activeDay),
            Portfolio.CODEC.optionalFieldOf("portfolio").forGetter(row -> Optional.of(row.portfolio()))
        ).apply(i, (account, balance, resetDay, activeDay, portfolio) -> new Row(
            account, balance, resetDay, activeDay, portfolio.orElseGet(Portfolio::new)
        )));
    }

    /** What the engine must provide. Each call is made under the engine's lock. */
    interface Market {
        Listing listing(ExchangeEnv env, String stockId);
        long now();
        long seasonedBefore(long now);
        /**
         * Returns a pair that payDividends uses as the two multipliers of units held, or null when
         * the stock pays nothing.
         */
        long[] dividendTerms(StockRegistry registry, String stockId);
        boolean frozen();
        void changed();
    }

    private final Market market;
    private final Object lock;
    /**
     * A linked map keeps rows() output in insertion order, so saves come out in a stable order.
     */
    private final Map<AccountId, Account> accounts = new LinkedHashMap<>();

    PracticeBook(Market market, Object lock) {
        this.market = market;
        this.lock = lock;
    }

    /**
     * Each Row references the account's live Portfolio rather than a copy.
     */
    List<Row> rows() {
        List<Row> rows = new ArrayList<>(accounts.size());
        accounts.forEach((id, account) -> rows.add(new Row(
            id.stableKey(), account.balance, account.resetDay, account.activeDay, account.portfolio
        )));
        return rows;
    }

    void load(List<Row> rows) {
        for (Row row : rows) {
            // Null rows and negative balances are skipped.
            if (row == null || row.balance() < 0L) continue;
            AccountId id = Accounts.parse(row.account());
            // Only player accounts are restored, and when an id repeats, the first row wins.
            if (!(id instanceof PlayerAccountId) || accounts.containsKey(id)) continue;
            // The loop breaks rather than continues, so once the cap is reached every remaining
            // row is dropped.
            if (accounts.size() >= MAX_ACCOUNTS) break;
            Account account = new Account(row.balance(), row.activeDay(),
                row.portfolio() == null ? new Portfolio() : row.portfolio());
            account.resetDay = row.resetDay();
            accounts.put(id, account);
        }
    }

    /** Number of simulated accounts held. */
    public int size() {
        synchronized (lock) { return accounts.size(); }
    }

    /** Whether any simulated account exists at all. */
    public boolean isEmpty() {
        synchronized (lock) { return accounts.isEmpty(); }
    }

    /** Simulated balance, or {@code terms.practiceStart()} for an account never seen. */
    public long balance(TradingTerms terms, AccountId account) {
        synchronized (lock) {
            Account held = accounts.get(account);
            // An unknown account reads as practiceStart, or 0 when terms is null, so a player sees
            // the starting balance before they ever trade.
            return held != null ? held.balance : terms == null ? 0L : terms.practiceStart();
        }
    }

    /**
     * The live simulated portfolio, or {@code null} if the account has never
     * traded.
     */
    public Portfolio portfolio(AccountId account) {
        synchronized (lock) {
            Account held = account == null ? null : accounts.get(account);
            return held == null ? null : held.portfolio;
        }
    }

    /** Whether an account is currently eligible for another reset. */
    public boolean canReset(AccountId account) {
        synchronized (lock) {
            Account held = accounts.get(account);
            // A reset is allowed when there is no account or when its last reset day differs from
            // today's day index, which is the same test reset uses for PRACTICE_RESET_USED.
            return held == null || held.resetDay != day(market.now());
        }
    }

    /** Whether any simulated account holds {@code stockId}. */
    boolean anyHolds(String stockId) {
        synchronized (lock) {
            for (Account account : accounts.values()) {
                if (account.portfolio.holding(stockId) != null) return true;
            }
            return false;
        }
    }

    /**
     * The checks run in order: frozen first, then INVALID for a null env or a non-player account,
     * then EXCHANGE_OFF, which applies only when needsExchangeOn is true.
     */
    private TradeResult gate(ExchangeEnv env, AccountId account, boolean needsExchangeOn) {
        if (market.frozen()) return TradeResult.FROZEN;
        if (env == null || !(account instanceof PlayerAccountId)) return TradeResult.INVALID;
        if (needsExchangeOn && !env.terms().enabled()) return TradeResult.EXCHANGE_OFF;
        return TradeResult.OK;
    }

    private TradeResult act(ExchangeEnv env, AccountId account, boolean needsExchangeOn) {
        TradeResult gate = gate(env, account, needsExchangeOn);
        if (!gate.ok()) return gate;
        // The limiter is consulted only after the gate passes, so a call refused by the gate is
        // not checked against the rate limit.
        return env.practiceLimiter().allow(account, market.now(), env.terms().actionsPerMinute())
            ? TradeResult.OK : TradeResult.TOO_FAST;
    }

    /**
     * Account for {@code account}, creating it at {@code practiceStart()} if new,
     * and stamping its activity either way.
     */
    private Account open(TradingTerms terms, AccountId account, long now) {
        // A new account starts at practiceStart with an empty portfolio, and activeDay is then
        // restamped for new and existing accounts alike.
        Account held = accounts.computeIfAbsent(account,
            ignored -> new Account(terms.practiceStart(), day(now), new Portfolio()));
        held.activeDay = day(now);
        return held;
    }

    /* ── trading ────────────────────────────────────────────────── */

    public TradeQuote quoteBuy(ExchangeEnv env, AccountId account, String stockId, long units) {
        synchronized (lock) {
            TradeResult gate = gate(env, account, true);
            // Quotes go through gate but not act, so previewing neither touches the rate limiter
            // nor creates an account.
            if (!gate.ok()) return TradeQuote.refused(gate, TradeSide.BUY, stockId, units);
            return buyQuote(env, account, stockId, units, 0L, market.now());
        }
    }

    /** Quote for spending at most {@code credits}. */
    public TradeQuote quoteBuyForCredits(ExchangeEnv env, AccountId account, String stockId, long credits) {
        synchronized (lock) {
            TradeResult gate = gate(env, account, true);
            if (!gate.ok()) return TradeQuote.refused(gate, TradeSide.BUY, stockId, 0L);
            return buyQuote(env, account, stockId, 0L, credits, market.now());
        }
    }

    public TradeQuote buy(
        ExchangeEnv env, AccountId account, String stockId, long units, long maxSpend
    ) {
        synchronized (lock) {
            TradeResult gate = act(env, account, true);
            if (!gate.ok()) return TradeQuote.refused(gate, TradeSide.BUY, stockId, units);
            long now = market.now();
            // The quote is priced inside the lock at the same now used to settle it, then
            // completeBuy applies the maxSpend ceiling.
            return completeBuy(env, account, buyQuote(env, account, stockId, units, 0L, now), maxSpend, now);
        }
    }

    /** Buy against a credit budget; the budget also caps what may be spent. */
    public TradeQuote buyForCredits(
        ExchangeEnv env, AccountId account, String stockId, long credits
    ) {
        synchronized (lock) {
            TradeResult gate = act(env, account, true);
            if (!gate.ok()) return TradeQuote.refused(gate, TradeSide.BUY, stockId, 0L);
            long now = market.now();
            // The credit budget doubles as maxSpend, so a quote whose net exceeds the credits is
            // refused as PRICE_MOVED.
            return completeBuy(env, account, buyQuote(env, account, stockId, 0L, credits, now), credits, now);
        }
    }

    private TradeQuote buyQuote(
        ExchangeEnv env, AccountId account, String stockId, long units, long credits, long now
    ) {
        Account held = accounts.get(account);
        // A buy by a never-seen account would create one, which is refused at the cap.
        if (held == null && accounts.size() >= MAX_ACCOUNTS) {
            return TradeQuote.refused(TradeResult.EXCHANGE_FULL, TradeSide.BUY, stockId, units);
        }
        Listing listing = market.listing(env, stockId);
        Holding holding = held == null ? null : held.portfolio.holding(stockId);
        long invested = held == null ? 0L : held.portfolio.invested();
        // An unseen account is quoted with practiceStart and zero invested, which are the figures
        // open() would give it.
        long balance = held == null ? env.terms().practiceStart() : held.balance;
        // Positive credits select the budget quote. Otherwise the units path runs, and the credit
        // entry points pass units as 0.
        return credits > 0L
            ? Quotes.buyForCredits(env.terms(), listing, holding, invested, balance, stockId, credits, now)
            : Quotes.buy(env.terms(), listing, holding, invested, balance, stockId, units, now);
    }

    /** Settles a buy quote against the simulated balance and the slippage ceiling. */
    private TradeQuote completeBuy(ExchangeEnv env, AccountId account, TradeQuote quote, long maxSpend, long now) {
        if (!quote.ok()) return quote;
        // For example, a net of 1050 against a maxSpend of 1000 returns PRICE_MOVED, with nothing
        // debited and no account created.
        if (quote.net() > maxSpend) return quote.with(TradeResult.PRICE_MOVED);
        // The account is created only here, after the quote and the ceiling have both passed.
        Account held = open(env.terms(), account, now);
        held.balance -= quote.net();
        Holding holding = held.portfolio.holdingFor(quote.stockId());
        // Existing units are settled at now before the new units are added at the same now.
        holding.settle(now, env.terms().holdMillis(), market.seasonedBefore(now));
        // The lot's cost records quote.total(), while the balance was debited quote.net().
        holding.add(quote.units(), quote.total(), now);
        market.changed();
        return quote;
    }

    public TradeQuote quoteSell(ExchangeEnv env, AccountId account, String stockId, long units) {
        synchronized (lock) {
            TradeResult gate = gate(env, account, true);
            if (!gate.ok()) {
                // A units value of Long.MAX_VALUE is reported as 0 in the refusal instead of being
                // echoed back.
                return TradeQuote.refused(gate, TradeSide.SELL, stockId, units == Long.MAX_VALUE ? 0L : units);
            }
            return sellQuote(env, account, stockId, units, market.now());
        }
    }

    public TradeQuote sell(ExchangeEnv env, AccountId account, String stockId, long units) {
        synchronized (lock) {
            TradeResult gate = act(env, account, true);
            if (!gate.ok()) {
                return TradeQuote.refused(gate, TradeSide.SELL, stockId, units == Long.MAX_VALUE ? 0L : units);
            }
            long now = market.now();
            TradeQuote quote = sellQuote(env, account, stockId, units, now);
            // A refused quote returns before anything changes.
            if (!quote.ok()) return quote;
            Account held = accounts.get(account);
            held.portfolio.holding(stockId).take(quote.units(), now, env.terms().holdMillis());
            // The lot is removed if take emptied it, so holding() returns null and anyHolds stops
            // counting this account.
            held.portfolio.dropIfEmpty(stockId);
            held.balance = ExchangeMath.add(held.balance, quote.net());
            held.activeDay = day(now);
            market.changed();
            return quote;
        }
    }

    private TradeQuote sellQuote(ExchangeEnv env, AccountId account, String stockId, long units, long now) {
        Account held = accounts.get(account);
        return Quotes.sell(env.terms(), market.listing(env, stockId),
            held == null ? null : held.portfolio.holding(stockId),
            stockId, units, now, Long.MAX_VALUE);
    }

    /* ── bonds ──────────────────────────────────────────────────── */

    public BondOutcome buyBond(
        ExchangeEnv env, AccountId account, BondTerm term,
        long principal, UUID id
    ) {
        synchronized (lock) {
            TradeResult gate = act(env, account, true);
            if (!gate.ok()) return BondOutcome.refused(gate);
            // This validation runs after act, so a malformed request has already passed through
            // the rate limiter.
            if (term == null || principal < 1L) return BondOutcome.refused(TradeResult.INVALID);

            Account held = accounts.get(account);
            // Same accounts cap as everything else that creates an entry.
            if (held == null && accounts.size() >= MAX_ACCOUNTS) {
                return BondOutcome.refused(TradeResult.EXCHANGE_FULL);
            }
            // A replayed trade id must not mint a second bond.
            if (held != null && id != null && held.portfolio.bond(id) != null) {
                return BondOutcome.refused(TradeResult.INVALID);
            }
            TradingTerms terms = env.terms();
            int bonds = held == null ? 0 : held.portfolio.bondCount();
            // Both the bond count and the portfolio ceiling count a new account as holding
            // nothing.
            if (bonds >= terms.maxBonds()) return BondOutcome.refused(TradeResult.BOND_LIMIT);

            // Bond money counts against the same ceiling as everything else they own.
            if (ExchangeMath.add(held == null ? 0L : held.portfolio.invested(), principal)
                    > terms.maxPortfolio()) {
                // For example, 9000 invested plus a principal of 2000 against a maxPortfolio of
                // 10000 gives 11000, which is refused.
                return BondOutcome.refused(TradeResult.PORTFOLIO_LIMIT);
            }

            long balance = held == null ? terms.practiceStart() : held.balance;
            // A new account is checked against practiceStart, the balance open() would give it.
            if (principal > balance) return BondOutcome.refused(TradeResult.INSUFFICIENT_FUNDS);

            long now = market.now();
            // The account is created only after every check passes, so a refused bond never adds
            // an entry.
            held = open(terms, account, now);
            held.balance -= principal;
            // A null id gets a random UUID. Interest is fixed now from the term's rate in basis
            // points, and maturity is now plus term.millis().
            Bond bond = new Bond(
                id == null ? UUID.randomUUID() : id, term, principal,
                BondTerm.interest(principal, terms.bondRateBps(term)),
                now, ExchangeMath.add(now, term.millis())
            );
            held.portfolio.add(bond);
            market.changed();
            return new BondOutcome(TradeResult.OK, bond, 0L, 0L);
        }
    }

    /** Converts a bond into cash: full on maturity, principal only if broken early. */
    public BondOutcome redeemBond(ExchangeEnv env, AccountId account, UUID id) {
        synchronized (lock) {
            // Passing false lets redemption work while the exchange is disabled, though the frozen
            // check and rate limit still apply.
            TradeResult gate = act(env, account, false);
            if (!gate.ok()) return BondOutcome.refused(gate);

            Account held = accounts.get(account);
            if (held == null || id == null) return BondOutcome.refused(TradeResult.BOND_NOT_FOUND);
            Bond bond = held.portfolio.bond(id);
            if (bond == null) return BondOutcome.refused(TradeResult.BOND_NOT_FOUND);

            long now = market.now();
            boolean matured = bond.matured(now);
            // A matured bond pays bond.held(), while one broken early returns only its principal.
            long paid = matured ? bond.held() : bond.principal();
            held.portfolio.remove(bond);
            held.balance = ExchangeMath.add(held.balance, paid);
            held.activeDay = day(now);
            market.changed();
            // The outcome reports interest only for a matured bond and 0 otherwise.
            return new BondOutcome(TradeResult.OK, bond, paid, matured ? bond.interest() : 0L);
        }
    }

    /** Pays out every practice bond that has matured as of {@code now}. */
    int matureBonds(long now) {
        synchronized (lock) {
            int paid = 0;
            for (Account account : accounts.values()) {
                // bonds() returns a copy, so removing a bond inside the loop leaves the iteration
                // unaffected.
                for (Bond bond : account.portfolio.bonds()) {
                    if (!bond.matured(now)) continue;
                    account.portfolio.remove(bond);
                    // Automatic payouts do not update activeDay, so maturing bonds alone do not
                    // keep an account from being purged.
                    account.balance = ExchangeMath.add(account.balance, bond.held());
                    paid++;
                }
            }
            // changed() is called once, and only when at least one bond was paid.
            if (paid > 0) market.changed();
            return paid;
        }
    }

    /* ── reset ──────────────────────────────────────────────────── */

    public TradeResult reset(ExchangeEnv env, AccountId account) {
        synchronized (lock) {
            TradeResult gate = act(env, account, false);
            if (!gate.ok()) return gate;
            long today = day(market.now());
            Account held = accounts.get(account);
            if (held != null && held.resetDay == today) return TradeResult.PRACTICE_RESET_USED;
            // The cap is checked only when the account would be new, since a reset of an existing
            // account replaces it in place.
            if (held == null && accounts.size() >= MAX_ACCOUNTS) {
                return TradeResult.EXCHANGE_FULL;
            }
            // The whole account is replaced: its balance returns to practiceStart, lots and bonds
            // are discarded, and resetDay is set to today.
            Account fresh = new Account(env.terms().practiceStart(), today, new Portfolio());
            fresh.resetDay = today;
            accounts.put(account, fresh);
            market.changed();
            return TradeResult.OK;
        }
    }

    /* ── maintenance ────────────────────────────────────────────── */

    /** Pays dividends into simulated balances for units held since the start of the previous day. */
    void payDividends(ExchangeEnv env, long day) {
        synchronized (lock) {
            // The cutoff is the start of the previous day in milliseconds. For example, day 10
            // gives 9 * DAY_MILLIS.
            long cutoff = (day - 1L) * PriceModel.DAY_MILLIS;
            boolean any = false;
            for (Account account : accounts.values()) {
                long total = 0L;
                for (Holding holding : account.portfolio.holdings()) {
                    long[] terms = market.dividendTerms(env.registry(), holding.stockId());
                    if (terms == null) continue;
                    // Each holding adds unitsHeldSince(cutoff) * terms[0] * terms[1] /
                    // DIVIDEND_DIVISOR, computed by mulMulDiv.
                    total = ExchangeMath.add(total, ExchangeMath.mulMulDiv(
                        holding.unitsHeldSince(cutoff),
                        terms[0], terms[1], ExchangeDesk.DIVIDEND_DIVISOR));
                }
                // An account that earns nothing keeps its previous dividend record unchanged.
                if (total <= 0L) continue;
                account.balance = ExchangeMath.add(account.balance, total);
                account.portfolio.paidDividend(day, total);
                any = true;
            }
            if (any) market.changed();
        }
    }

    /** Removes a delisted stock and pays every simulated holder out. */
    void payOutDelisted(ExchangeEnv env, String stockId, long bidCents) {
        synchronized (lock) {
            boolean any = false;
            for (Account account : accounts.values()) {
                // remove returns the lot it took out, and accounts without one are skipped.
                Holding holding = account.portfolio.remove(stockId);
                if (holding == null) continue;
                // Each holder is credited the net of a payOut at bidCents.
                account.balance = ExchangeMath.add(account.balance,
                    Quotes.payOut(env.terms(), holding, bidCents, Long.MAX_VALUE).net());
                any = true;
            }
            if (any) market.changed();
        }
    }

    void split(String stockId, int factor) {
        synchronized (lock) {
            for (Account account : accounts.values()) {
                Holding holding = account.portfolio.holding(stockId);
                // The factor is passed unchanged to each lot that holds the stock.
                if (holding != null) holding.split(factor);
            }
        }
    }

    void settle(TradingTerms terms, long now) {
        synchronized (lock) {
            // seasonedBefore is computed once and shared by every account in this pass.
            long seasoned = market.seasonedBefore(now);
            boolean changed = false;
            for (Account account : accounts.values()) {
                // The |= operator makes every account settle, not just those before the first
                // change.
                changed |= account.portfolio.settle(now, terms.holdMillis(), seasoned);
            }
            if (changed) market.changed();
        }
    }

    int purgeIdle(long today) {
        synchronized (lock) {
            int before = accounts.size();
            // For example, with today at 40, an account last active on day 10 has been idle 30
            // days, which meets IDLE_DAYS and gets it removed, while one active on day 11 stays.
            accounts.values().removeIf(account ->
                today - account.activeDay >= IDLE_DAYS);
            if (accounts.size() != before) market.changed();
            // Returns the number of accounts removed, which is 0 when none were idle.
            return before - accounts.size();
        }
    }

    public boolean forget(UUID player) {
        synchronized (lock) {
            // A null player or an unknown account returns false without calling changed().
            if (player == null || accounts.remove(new PlayerAccountId(player)) == null) return false;
            market.changed();
            return true;
        }
    }

    public JsonObject exportFor(UUID player) {
        synchronized (lock) {
            Account held = player == null ? null : accounts.get(new PlayerAccountId(player));
            // An unknown player gets the export of a null portfolio and no balance fields.
            JsonObject out = ExchangeDesk.export(held == null ? null : held.portfolio);
            if (held == null) return out;
            out.addProperty("play_balance", held.balance);
            out.addProperty("last_active_day", held.activeDay);
            // last_reset_day is left out for an account that has never reset.
            if (held.resetDay != Long.MIN_VALUE) out.addProperty("last_reset_day", held.resetDay);
            return out;
        }
    }

    private static long day(long now) {
        // floorDiv rounds negative times down, so -1 ms falls on day -1, not day 0.
        return Math.floorDiv(now, PriceModel.DAY_MILLIS);
    }
}
