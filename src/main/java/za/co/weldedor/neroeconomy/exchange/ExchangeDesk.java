/*
 * Keeps each player account's portfolio of stock holdings and bonds, and turns buys, sales, bond
 * purchases and redemptions, dividends, delistings and splits into ledger plans run by the economy
 * store. Public entry points lock on the shared section, pass the gate or act checks, price the
 * trade through Quotes, and execute one LedgerPlan. Only when that plan succeeds do they change
 * the portfolio map and mark the section dirty. Package-private methods such as load, split,
 * settle, payOutDelisted and anyHolds take no lock of their own. rows and load convert the map to
 * and from a codec-friendly list keyed by each account's stable key.
 */
package za.co.weldedor.neroeconomy.exchange;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.economy.BudgetKind;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.LedgerPlan;
import za.co.weldedor.neroeconomy.economy.LedgerResult;
import za.co.weldedor.neroeconomy.economy.Reserve;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.trade.Accounts;

public final class ExchangeDesk {
	/**
	 * Caps the number of portfolios. load enforces it, and buys or bond purchases check it only
	 * for accounts that have no portfolio yet, so existing holders can always keep trading.
	 */
	public static final int MAX_PORTFOLIOS = 65536;
	/**
	 * When passed as acceptReducedGain to sell, this negative value makes any GAIN_REDUCED quote
	 * come back unexecuted, for the caller to confirm.
	 */
	public static final long FULL_GAIN_ONLY = -1L;
	/**
	 * When passed as maxSpend, the check quote.net() > maxSpend can never trip.
	 */
	public static final long ANY_PRICE = Long.MAX_VALUE;

	/**
	 * dividend divides units × terms[0] × terms[1] by this value through mulMulDiv.
	 */
	static final long DIVIDEND_DIVISOR = 7000000L;

	/**
	 * The section supplies listings, the store and the dirty flag, and its monitor is the lock for
	 * every public method.
	 */
	private final ExchangeSection section;

	record Row(String account, Portfolio portfolio) {
		static final Codec<Row> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.fieldOf("account").forGetter(Row::account),
				Portfolio.CODEC.fieldOf("portfolio").forGetter(Row::portfolio)).apply(instance, Row::new));
	}

	/**
	 * Insertion order keeps rows, dividend runs and maturity sweeps visiting accounts in a stable
	 * order.
	 */
	private final Map<AccountId, Portfolio> portfolios = new LinkedHashMap<>();

	ExchangeDesk(ExchangeSection section) {
		this.section = section;
	}

	List<Row> rows() {
		List<Row> rows = new ArrayList<>(this.portfolios.size());
		// The stable key is the string form that load parses back with Accounts.parse.
		this.portfolios.forEach((account, portfolio) -> rows.add(new Row(account.stableKey(), portfolio)));
		return rows;
	}

	/**
	 * Skips null or empty rows and any key that does not parse to a player account, and stops once
	 * the cap is reached. putIfAbsent keeps the first row when a key appears twice.
	 */
	void load(List<Row> rows) {
		for (Row row : rows) {
			if (row == null || row.portfolio() == null || row.portfolio().isEmpty()) {
				continue;
			}
			AccountId account = Accounts.parse(row.account());
			if (!(account instanceof PlayerAccountId)) {
				continue;
			}
			if (this.portfolios.size() >= MAX_PORTFOLIOS) {
				break;
			}
			this.portfolios.putIfAbsent(account, row.portfolio());
		}
	}

	public long held() {
		synchronized (this.section) {
			long total = 0L;
			for (Portfolio portfolio : this.portfolios.values()) {
				total = ExchangeMath.add(total, portfolio.held());
			}
			return total;
		}
	}

	/**
	 * Index 0 sums share cost, 1 sums bond principal and 2 sums bond interest across all
	 * portfolios.
	 */
	public long[] heldParts() {
		synchronized (this.section) {
			long[] parts = new long[3];
			for (Portfolio portfolio : this.portfolios.values()) {
				parts[0] = ExchangeMath.add(parts[0], portfolio.shareCost());
				parts[1] = ExchangeMath.add(parts[1], portfolio.bondPrincipal());
				parts[2] = ExchangeMath.add(parts[2], portfolio.bondInterest());
			}
			return parts;
		}
	}

	public int size() {
		synchronized (this.section) {
			return this.portfolios.size();
		}
	}

	public boolean isEmpty() {
		synchronized (this.section) {
			return this.portfolios.isEmpty();
		}
	}

	/**
	 * Returns the stored Portfolio instance, or null for a null or unknown account.
	 */
	public Portfolio portfolio(AccountId account) {
		synchronized (this.section) {
			return account == null ? null : this.portfolios.get(account);
		}
	}

	boolean anyHolds(String stockId) {
		for (Portfolio portfolio : this.portfolios.values()) {
			if (portfolio.holding(stockId) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Quotes use gate rather than act, so a preview ignores a closed market and never asks the
	 * rate limiter.
	 */
	public TradeQuote quoteBuy(ExchangeEnv env, AccountId account, String stockId, long units) {
		synchronized (this.section) {
			TradeResult gate = this.gate(env, account, true);
			if (!gate.ok()) {
				return TradeQuote.refused(gate, TradeSide.BUY, stockId, units);
			}
			return this.buyQuote(env, account, stockId, units, 0L, this.now());
		}
	}

	public TradeQuote quoteBuyForCredits(ExchangeEnv env, AccountId account, String stockId, long credits) {
		synchronized (this.section) {
			TradeResult gate = this.gate(env, account, true);
			if (!gate.ok()) {
				return TradeQuote.refused(gate, TradeSide.BUY, stockId, 0L);
			}
			return this.buyQuote(env, account, stockId, 0L, credits, this.now());
		}
	}

	/**
	 * The executed price is checked against maxSpend in completeBuy, so a price that rose between
	 * the quote and the buy is refused with PRICE_MOVED.
	 */
	public TradeQuote buy(ExchangeEnv env, AccountId account, String stockId, long units, long maxSpend) {
		synchronized (this.section) {
			TradeResult gate = this.act(env, account, true);
			if (!gate.ok()) {
				return TradeQuote.refused(gate, TradeSide.BUY, stockId, units);
			}
			long now = this.now();
			TradeQuote quote = this.buyQuote(env, account, stockId, units, 0L, now);
			return this.completeBuy(env, account, quote, maxSpend, now);
		}
	}

	/**
	 * The credits figure also serves as maxSpend, so the net cost can never exceed what the player
	 * offered.
	 */
	public TradeQuote buyForCredits(ExchangeEnv env, AccountId account, String stockId, long credits) {
		synchronized (this.section) {
			TradeResult gate = this.act(env, account, true);
			if (!gate.ok()) {
				return TradeQuote.refused(gate, TradeSide.BUY, stockId, 0L);
			}
			long now = this.now();
			TradeQuote quote = this.buyQuote(env, account, stockId, 0L, credits, now);
			return this.completeBuy(env, account, quote, credits, now);
		}
	}

	/**
	 * A positive credits value selects the credits-sized quote; otherwise the units path runs. The
	 * quote sees the current wallet balance, the amount already invested and any existing holding.
	 */
	private TradeQuote buyQuote(ExchangeEnv env, AccountId account, String stockId, long units, long credits, long now) {
		Portfolio portfolio = this.portfolios.get(account);
		if (portfolio == null && this.portfolios.size() >= MAX_PORTFOLIOS) {
			return TradeQuote.refused(TradeResult.EXCHANGE_FULL, TradeSide.BUY, stockId, units);
		}
		Listing listing = this.section.listing(env, stockId);
		Holding holding = portfolio == null ? null : portfolio.holding(stockId);
		long invested = portfolio == null ? 0L : portfolio.invested();
		long wallet = this.ledger().getBalance(account, NeroEconomyCommon.CREDITS);
		return credits > 0L
				? Quotes.buyForCredits(env.terms(), listing, holding, invested, wallet, stockId, credits, now)
				: Quotes.buy(env.terms(), listing, holding, invested, wallet, stockId, units, now);
	}

	/**
	 * The share cost goes to the exchange account and the fee to the reserve in one plan. The
	 * portfolio is created only after that plan succeeds, so a failed buy leaves no empty
	 * portfolio behind.
	 */
	private TradeQuote completeBuy(ExchangeEnv env, AccountId account, TradeQuote quote, long maxSpend, long now) {
		if (!quote.ok()) {
			return quote;
		}
		if (quote.net() > maxSpend) {
			return quote.with(TradeResult.PRICE_MOVED);
		}
		LedgerResult moved = this.store().execute(LedgerPlan.builder()
				.movePlayerFacing(account, SystemAccountId.EXCHANGE, quote.total(), TransactionType.SHARE_BUY)
				.move(account, SystemAccountId.RESERVE, quote.fee(), TransactionType.FEE_EXCHANGE)
				.build());
		if (!moved.ok()) {
			return quote.with(refusal(moved));
		}
		Holding holding = this.portfolios.computeIfAbsent(account, ignored -> new Portfolio())
				.holdingFor(quote.stockId());
		// Existing lots are settled against the hold time and seasoning cutoff before the new lot
		// is added at now.
		holding.settle(now, env.terms().holdMillis(), this.section.seasonedBefore(now));
		holding.add(quote.units(), quote.total(), now);
		this.section.setDirty();
		return quote;
	}

	public TradeQuote quoteSell(ExchangeEnv env, AccountId account, String stockId, long units) {
		synchronized (this.section) {
			TradeResult gate = this.gate(env, account, true);
			if (!gate.ok()) {
				// A Long.MAX_VALUE unit count is echoed back as 0 in the refusal.
				return TradeQuote.refused(gate, TradeSide.SELL, stockId,
						units == Long.MAX_VALUE ? 0L : units);
			}
			return this.sellQuote(env, account, stockId, units, this.now());
		}
	}

	public TradeQuote sell(ExchangeEnv env, AccountId account, String stockId, long units,
			long acceptReducedGain) {
		synchronized (this.section) {
			TradeResult gate = this.act(env, account, true);
			if (!gate.ok()) {
				return TradeQuote.refused(gate, TradeSide.SELL, stockId,
						units == Long.MAX_VALUE ? 0L : units);
			}
			long now = this.now();
			TradeQuote quote = this.sellQuote(env, account, stockId, units, now);
			// If the payable gain was cut, a negative acceptReducedGain returns the quote for
			// confirmation. Otherwise the sale goes ahead only while the gain is at least the
			// accepted amount. For example, accepting 120 and being offered 100 gives
			// GAIN_CHANGED, while being offered 130 proceeds as OK.
			if (quote.result() == TradeResult.GAIN_REDUCED) {
				if (acceptReducedGain < 0L) {
					return quote;
				}
				if (quote.gainPayable() < acceptReducedGain) {
					return quote.with(TradeResult.GAIN_CHANGED);
				}
				quote = quote.with(TradeResult.OK);
			}
			if (!quote.ok()) {
				return quote;
			}
			LedgerResult moved = this.store().execute(salePlan(account, quote));
			if (!moved.ok()) {
				return quote.with(refusal(moved));
			}
			Portfolio portfolio = this.portfolios.get(account);
			// Units leave the holding only after the ledger plan succeeds. The holding and then
			// the portfolio are dropped once they are empty.
			portfolio.holding(stockId).take(quote.units(), now, env.terms().holdMillis());
			portfolio.dropIfEmpty(stockId);
			if (portfolio.isEmpty()) {
				this.portfolios.remove(account);
			}
			this.section.setDirty();
			return quote;
		}
	}

	/**
	 * The gain cap is passed in so the quote can cut the gain to what the reserve and budget can
	 * cover.
	 */
	private TradeQuote sellQuote(ExchangeEnv env, AccountId account, String stockId, long units, long now) {
		Portfolio portfolio = this.portfolios.get(account);
		return Quotes.sell(env.terms(), this.section.listing(env, stockId),
				portfolio == null ? null : portfolio.holding(stockId), stockId, units, now,
				this.gainCap());
	}

	/**
	 * On a loss, the player receives the full proceeds and the loss moves from the exchange
	 * account to the reserve. On a gain, the cost basis comes back from the exchange account and
	 * the gain is paid from the exchange budget. For example, with proceeds of 800 and a loss of
	 * 200, 800 goes to the player and 200 to the reserve. The fee always moves from the player to
	 * the reserve.
	 */
	private static LedgerPlan salePlan(AccountId account, TradeQuote quote) {
		LedgerPlan.Builder plan = LedgerPlan.builder();
		if (quote.loss() > 0L) {
			plan.move(SystemAccountId.EXCHANGE, account, quote.total(), TransactionType.SHARE_SELL);
			plan.move(SystemAccountId.EXCHANGE, SystemAccountId.RESERVE, quote.loss(),
					TransactionType.CAPITAL_LOSS);
		} else {
			plan.move(SystemAccountId.EXCHANGE, account, quote.costBasis(), TransactionType.SHARE_SELL);
			plan.pay(BudgetKind.EXCHANGE, account, quote.gainPayable(), TransactionType.CAPITAL_GAIN);
		}
		return plan.move(account, SystemAccountId.RESERVE, quote.fee(), TransactionType.FEE_EXCHANGE)
				.build();
	}

	/**
	 * Gains can be no larger than both the reserve balance and the remaining exchange budget. For
	 * example, a reserve of 5000 and a budget of 3000 give a cap of 3000.
	 */
	private long gainCap() {
		EconomySavedData ledger = this.ledger();
		return Math.min(ledger.balance(SystemAccountId.RESERVE),
				ledger.budgetRemaining(BudgetKind.EXCHANGE));
	}

	/**
	 * Checks run in order: gate, input, portfolio cap, duplicate id, bond count, portfolio limit,
	 * wallet and gain cap. The first one that fails decides the refusal.
	 */
	public BondOutcome buyBond(ExchangeEnv env, AccountId account, BondTerm term, long principal,
			UUID id) {
		synchronized (this.section) {
			TradeResult gate = this.act(env, account, true);
			if (!gate.ok()) {
				return BondOutcome.refused(gate);
			}
			if (term == null || principal < 1L) {
				return BondOutcome.refused(TradeResult.INVALID);
			}
			Portfolio portfolio = this.portfolios.get(account);
			if (portfolio == null && this.portfolios.size() >= MAX_PORTFOLIOS) {
				return BondOutcome.refused(TradeResult.EXCHANGE_FULL);
			}
			// A caller-supplied id that already names a bond in this portfolio is refused.
			if (portfolio != null && id != null && portfolio.bond(id) != null) {
				return BondOutcome.refused(TradeResult.INVALID);
			}
			TradingTerms terms = env.terms();
			if ((portfolio == null ? 0 : portfolio.bondCount()) >= terms.maxBonds()) {
				return BondOutcome.refused(TradeResult.BOND_LIMIT);
			}
			// Bond principal counts toward the same invested limit as shares.
			if (ExchangeMath.add(portfolio == null ? 0L : portfolio.invested(), principal)
					> terms.maxPortfolio()) {
				return BondOutcome.refused(TradeResult.PORTFOLIO_LIMIT);
			}
			if (principal > this.ledger().getBalance(account, NeroEconomyCommon.CREDITS)) {
				return BondOutcome.refused(TradeResult.INSUFFICIENT_FUNDS);
			}
			// The interest is reserved up front from the exchange budget into the exchange
			// account, so redemption later only draws on the exchange account.
			long interest = BondTerm.interest(principal, terms.bondRateBps(term));
			if (interest > this.gainCap()) {
				return BondOutcome.refused(TradeResult.BONDS_SOLD_OUT);
			}
			LedgerResult moved = this.store().execute(LedgerPlan.builder()
					.movePlayerFacing(account, SystemAccountId.EXCHANGE, principal,
							TransactionType.BOND_BUY)
					.pay(BudgetKind.EXCHANGE, SystemAccountId.EXCHANGE, interest,
							TransactionType.BOND_INTEREST_RESERVED)
					.build());
			if (!moved.ok()) {
				// A short reserve or a spent budget is reported as BONDS_SOLD_OUT rather than as a
				// generic failure.
				return BondOutcome.refused(moved == LedgerResult.RESERVE_SHORT
						|| moved == LedgerResult.BUDGET_SPENT ? TradeResult.BONDS_SOLD_OUT
								: refusal(moved));
			}
			long now = this.now();
			// A bond matures at the purchase time plus the term's length in milliseconds.
			Bond bond = new Bond(id == null ? UUID.randomUUID() : id, term, principal, interest, now,
					ExchangeMath.add(now, term.millis()));
			this.portfolios.computeIfAbsent(account, ignored -> new Portfolio()).add(bond);
			this.section.setDirty();
			return new BondOutcome(TradeResult.OK, bond, 0L, 0L);
		}
	}

	public BondOutcome redeemBond(ExchangeEnv env, AccountId account, UUID id) {
		synchronized (this.section) {
			// Passing false lets a player redeem while the exchange is off or the market is
			// closed. The freeze, validity and rate-limit checks still apply.
			TradeResult gate = this.act(env, account, false);
			if (!gate.ok()) {
				return BondOutcome.refused(gate);
			}
			Portfolio portfolio = this.portfolios.get(account);
			if (portfolio == null || id == null) {
				return BondOutcome.refused(TradeResult.BOND_NOT_FOUND);
			}
			Bond bond = portfolio.bond(id);
			if (bond == null) {
				return BondOutcome.refused(TradeResult.BOND_NOT_FOUND);
			}
			// Redeeming before maturity returns only the principal and releases the reserved
			// interest back to the reserve.
			boolean matured = bond.matured(this.now());
			LedgerResult moved = this.store().execute(payOutPlan(account, bond, matured));
			if (!moved.ok()) {
				return BondOutcome.refused(refusal(moved));
			}
			this.drop(account, portfolio, bond);
			// The outcome reports the amount paid and the interest paid. After maturity these are
			// bond.held() and the interest; before maturity they are the principal and 0.
			return new BondOutcome(TradeResult.OK, bond,
					matured ? bond.held() : bond.principal(), matured ? bond.interest() : 0L);
		}
	}

	private static LedgerPlan payOutPlan(AccountId account, Bond bond, boolean withInterest) {
		LedgerPlan.Builder plan = LedgerPlan.builder().move(SystemAccountId.EXCHANGE, account,
				bond.principal(), TransactionType.BOND_REDEEM);
		if (withInterest) {
			plan.move(SystemAccountId.EXCHANGE, account, bond.interest(), TransactionType.BOND_INTEREST);
		} else {
			plan.move(SystemAccountId.EXCHANGE, SystemAccountId.RESERVE, bond.interest(),
					TransactionType.BOND_INTEREST_RELEASED);
		}
		return plan.build();
	}

	private void drop(AccountId account, Portfolio portfolio, Bond bond) {
		portfolio.remove(bond);
		if (portfolio.isEmpty()) {
			this.portfolios.remove(account);
		}
		this.section.setDirty();
	}

	/**
	 * Pays out every bond matured at the given time. A bond whose plan fails stays in place for a
	 * later call. Each account gets one alert however many of its bonds matured, and no alerts are
	 * raised when env is null.
	 */
	public int matureBonds(ExchangeEnv env, long time) {
		synchronized (this.section) {
			if (EconomyHealth.frozen() || this.store() == null || this.portfolios.isEmpty()) {
				return 0;
			}
			int paid = 0;
			// The loop walks a copy of the entries because drop may remove the account from the
			// map.
			for (Map.Entry<AccountId, Portfolio> entry : new ArrayList<>(this.portfolios.entrySet())) {
				boolean any = false;
				for (Bond bond : entry.getValue().bonds()) {
					if (!bond.matured(time)
							|| !this.store().execute(payOutPlan(entry.getKey(), bond, true)).ok()) {
						continue;
					}
					this.drop(entry.getKey(), entry.getValue(), bond);
					any = true;
					paid++;
				}
				if (any && env != null) {
					env.alerts().raise(entry.getKey(), EconomyAlerts.Kind.BOND_MATURED);
				}
			}
			return paid;
		}
	}

	DividendRun payDividends(ExchangeEnv env, long day) {
		synchronized (this.section) {
			// Only units held since the start of the previous day earn a dividend. For example,
			// day 10 gives a cutoff of 9 × DAY_MILLIS.
			long cutoff = (day - 1L) * PriceModel.DAY_MILLIS;
			Map<UUID, Long> due = new LinkedHashMap<>();
			for (Map.Entry<AccountId, Portfolio> entry : this.portfolios.entrySet()) {
				long amount = this.dividend(env, entry.getValue(), cutoff);
				if (amount > 0L) {
					// The cast holds because entries come only through load, which filters to
					// player accounts, or through gate, which requires one.
					due.put(((PlayerAccountId) entry.getKey()).playerId(), amount);
				}
			}
			if (due.isEmpty()) {
				// When nothing is due, the run reports a ratio of 1/1 with nothing requested or
				// paid.
				return new DividendRun(day, 0L, 0L, 1L, 1L, 0);
			}
			// The store may scale every payment by the same ratio, and the ratio is kept in the
			// returned run.
			Reserve.ProRata paid = this.store().payProRata(BudgetKind.EXCHANGE, due,
					TransactionType.DIVIDEND);
			int accounts = 0;
			for (Map.Entry<AccountId, Long> share : paid.shares().entrySet()) {
				// A share that was scaled to zero is not recorded on the portfolio, raises no
				// alert and is not counted.
				if (share.getValue() <= 0L) {
					continue;
				}
				Portfolio portfolio = this.portfolios.get(share.getKey());
				if (portfolio != null) {
					portfolio.paidDividend(day, share.getValue());
				}
				env.alerts().raise(share.getKey(), EconomyAlerts.Kind.DIVIDEND_PAID);
				accounts++;
			}
			this.section.setDirty();
			return new DividendRun(day, paid.requested(), paid.paid(), paid.numerator(),
					paid.denominator(), accounts);
		}
	}

	/**
	 * Each holding earns units-held-since-cutoff × terms[0] × terms[1] / 7,000,000, and stocks
	 * without dividend terms are skipped. For example, 70 units with terms 1000 and 100 earn 70 ×
	 * 1000 × 100 / 7,000,000 = 1.
	 */
	private long dividend(ExchangeEnv env, Portfolio portfolio, long cutoff) {
		long total = 0L;
		for (Holding holding : portfolio.holdings()) {
			long[] terms = this.section.dividendTerms(env.registry(), holding.stockId());
			if (terms == null) {
				continue;
			}
			total = ExchangeMath.add(total, ExchangeMath.mulMulDiv(holding.unitsHeldSince(cutoff),
					terms[0], terms[1], DIVIDEND_DIVISOR));
		}
		return total;
	}

	/**
	 * Force-sells every holding of the stock at the given bid through the normal sale plan. A
	 * holder whose plan fails keeps the holding. The result counts only the holders actually paid.
	 */
	int payOutDelisted(ExchangeEnv env, String stockId, long bidCents) {
		int paid = 0;
		for (Map.Entry<AccountId, Portfolio> entry : new ArrayList<>(this.portfolios.entrySet())) {
			Portfolio portfolio = entry.getValue();
			Holding holding = portfolio.holding(stockId);
			if (holding == null) {
				continue;
			}
			TradeQuote quote = Quotes.payOut(env.terms(), holding, bidCents, this.gainCap());
			if (!this.store().execute(salePlan(entry.getKey(), quote)).ok()) {
				continue;
			}
			portfolio.remove(stockId);
			if (portfolio.isEmpty()) {
				this.portfolios.remove(entry.getKey());
			}
			env.alerts().raise(entry.getKey(), EconomyAlerts.Kind.STOCK_DELISTED);
			this.section.setDirty();
			paid++;
		}
		return paid;
	}

	/**
	 * Applies the split factor to every holding of the stock.
	 */
	void split(String stockId, int factor) {
		for (Portfolio portfolio : this.portfolios.values()) {
			Holding holding = portfolio.holding(stockId);
			if (holding != null) {
				holding.split(factor);
			}
		}
	}

	/**
	 * The section is marked dirty only when some portfolio reports a change.
	 */
	void settle(TradingTerms terms, long now) {
		long seasoned = this.section.seasonedBefore(now);
		boolean changed = false;
		for (Portfolio portfolio : this.portfolios.values()) {
			changed |= portfolio.settle(now, terms.holdMillis(), seasoned);
		}
		if (changed) {
			this.section.setDirty();
		}
	}

	/**
	 * Removes the portfolio without paying the player. Its held value is swept out of the
	 * exchange's books when a ledger exists, and that value is returned; 0 means there was no
	 * portfolio.
	 */
	public long forgetPlayer(UUID player) {
		synchronized (this.section) {
			if (player == null) {
				return 0L;
			}
			Portfolio portfolio = this.portfolios.remove(new PlayerAccountId(player));
			if (portfolio == null) {
				return 0L;
			}
			long held = portfolio.held();
			EconomySavedData ledger = this.ledger();
			if (ledger != null && held > 0L) {
				ledger.sweepErasedExchange(held);
			}
			this.section.setDirty();
			return held;
		}
	}

	public JsonObject exportFor(UUID player) {
		synchronized (this.section) {
			return export(
					player == null ? null : this.portfolios.get(new PlayerAccountId(player)));
		}
	}

	/**
	 * A null portfolio exports empty holdings and bonds arrays. Last-dividend fields appear only
	 * when dividendDay is not Long.MIN_VALUE.
	 */
	static JsonObject export(Portfolio portfolio) {
		JsonObject out = new JsonObject();
		JsonArray holdings = new JsonArray();
		JsonArray bonds = new JsonArray();
		if (portfolio != null) {
			for (Holding holding : portfolio.holdings()) {
				JsonObject row = new JsonObject();
				row.addProperty("stock", holding.stockId());
				row.addProperty("units", holding.units());
				row.addProperty("cost", holding.cost());
				JsonArray lots = new JsonArray();
				for (Holding.Lot lot : holding.lots()) {
					JsonObject value = new JsonObject();
					value.addProperty("units", lot.units());
					value.addProperty("cost", lot.cost());
					value.addProperty("acquired_at", lot.acquiredAt());
					lots.add(value);
				}
				row.add("lots", lots);
				holdings.add(row);
			}
			for (Bond bond : portfolio.bonds()) {
				JsonObject row = new JsonObject();
				row.addProperty("id", bond.id().toString());
				row.addProperty("term", bond.term().key());
				row.addProperty("principal", bond.principal());
				row.addProperty("interest", bond.interest());
				row.addProperty("bought_at", bond.boughtAt());
				row.addProperty("matures_at", bond.maturesAt());
				bonds.add(row);
			}
			if (portfolio.dividendDay() != Long.MIN_VALUE) {
				out.addProperty("last_dividend_day", portfolio.dividendDay());
				out.addProperty("last_dividend", portfolio.dividend());
			}
		}
		out.add("holdings", holdings);
		out.add("bonds", bonds);
		return out;
	}

	/**
	 * A freeze wins over every other check, then invalid input or a missing store, then an
	 * exchange that is switched off.
	 */
	private TradeResult gate(ExchangeEnv env, AccountId account, boolean needsExchangeOn) {
		if (EconomyHealth.frozen()) {
			return TradeResult.FROZEN;
		}
		if (env == null || !(account instanceof PlayerAccountId) || this.store() == null) {
			return TradeResult.INVALID;
		}
		if (needsExchangeOn && !env.terms().enabled()) {
			return TradeResult.EXCHANGE_OFF;
		}
		return TradeResult.OK;
	}

	/**
	 * Adds the market-closed check only for actions that need the exchange on, then asks the
	 * limiter whether the account is within its actions-per-minute allowance.
	 */
	private TradeResult act(ExchangeEnv env, AccountId account, boolean needsExchangeOn) {
		TradeResult gate = this.gate(env, account, needsExchangeOn);
		if (!gate.ok()) {
			return gate;
		}
		EconomyStore store = this.store();
		if (needsExchangeOn && store != null && store.marketClosed()) {
			return TradeResult.MARKET_CLOSED;
		}
		return env.limiter().allow(account, this.now(), env.terms().actionsPerMinute())
				? TradeResult.OK
				: TradeResult.TOO_FAST;
	}

	/**
	 * Only freeze, insufficient funds and locked funds keep their meaning; every other ledger
	 * failure becomes NOT_COMPLETED.
	 */
	private static TradeResult refusal(LedgerResult result) {
		return switch (result) {
			case FROZEN -> TradeResult.FROZEN;
			case INSUFFICIENT_FUNDS -> TradeResult.INSUFFICIENT_FUNDS;
			case FUNDS_LOCKED -> TradeResult.FUNDS_LOCKED;
			default -> TradeResult.NOT_COMPLETED;
		};
	}

	private EconomyStore store() {
		return this.section.store();
	}

	private EconomySavedData ledger() {
		EconomyStore store = this.section.store();
		return store == null ? null : store.ledger();
	}

	/**
	 * Timestamps come from the ledger's clock, so lots, bonds and rate limits all share one notion
	 * of time.
	 */
	private long now() {
		return this.ledger().now();
	}
}
