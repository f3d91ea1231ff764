/*
 * Holds the exchange's trading rules as one immutable record: whether trading is on, the fee and
 * per-type spreads in basis points, the share hold time in milliseconds, the position, portfolio
 * and bond limits, a bond rate per term, the practice starting credits and a per-minute action
 * limit. Instances come from the built-in defaults or from the economy configuration, and each
 * with-method returns a copy with some fields replaced. Every path runs through the compact
 * constructor, so no instance with a negative value or fewer than one action per minute can exist.
 */
package za.co.weldedor.neroeconomy.exchange;

import za.co.weldedor.neroeconomy.api.StockType;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.Fees;

/** Defaults and validated exchange rules. */
public record TradingTerms(boolean enabled, int feeBps, int spreadSteadyBps,
		int spreadRiskyBps, int spreadIndexBps, long holdMillis,
		long maxPositionPerStock, long maxPortfolio, int maxBonds,
		int bondRate1DayBps, int bondRate3DayBps, int bondRate7DayBps,
		long practiceStart, int actionsPerMinute) {
	public static final double DEFAULT_SPREAD_STEADY_PERCENT = 1D;
	public static final double DEFAULT_SPREAD_RISKY_PERCENT = 2D;
	public static final double DEFAULT_SPREAD_INDEX_PERCENT = 1D;
	public static final int DEFAULT_HOLD_MINUTES = 60;
	public static final long DEFAULT_MAX_POSITION = 5_000L;
	public static final long DEFAULT_MAX_PORTFOLIO = 20_000L;
	public static final int DEFAULT_MAX_BONDS = 8;
	public static final long DEFAULT_PRACTICE_START = 10_000L;
	public static final int DEFAULT_ACTIONS_PER_MINUTE = 20;
	public static final double DEFAULT_FEE_PERCENT = 1D;

	/**
	 * Turns minute settings into holdMillis; for example, the default of 60 minutes becomes
	 * 3_600_000 ms.
	 */
	private static final long MILLIS_PER_MINUTE = 60_000L;

	/**
	 * Percent defaults are turned into basis points by the same converters fromConfig uses. Bond
	 * rates are copied from ExchangeSettings.DEFAULTS so both default sets agree, which means
	 * initialising this class also initialises that one.
	 */
	public static final TradingTerms DEFAULTS = new TradingTerms(true,
			Fees.basisPoints(DEFAULT_FEE_PERCENT),
			ExchangeMath.bps(DEFAULT_SPREAD_STEADY_PERCENT),
			ExchangeMath.bps(DEFAULT_SPREAD_RISKY_PERCENT),
			ExchangeMath.bps(DEFAULT_SPREAD_INDEX_PERCENT),
			DEFAULT_HOLD_MINUTES * MILLIS_PER_MINUTE, DEFAULT_MAX_POSITION,
			DEFAULT_MAX_PORTFOLIO, DEFAULT_MAX_BONDS,
			ExchangeSettings.DEFAULTS.bondRate1DayBps(),
			ExchangeSettings.DEFAULTS.bondRate3DayBps(),
			ExchangeSettings.DEFAULTS.bondRate7DayBps(), DEFAULT_PRACTICE_START,
			DEFAULT_ACTIONS_PER_MINUTE);

	public TradingTerms {
		// Zero is allowed everywhere except actionsPerMinute, which must be at least 1.
		if (feeBps < 0 || spreadSteadyBps < 0 || spreadRiskyBps < 0
				|| spreadIndexBps < 0 || holdMillis < 0L
				|| maxPositionPerStock < 0L || maxPortfolio < 0L || maxBonds < 0
				|| bondRate1DayBps < 0 || bondRate3DayBps < 0
				|| bondRate7DayBps < 0 || practiceStart < 0L
				|| actionsPerMinute < 1) {
			// A with-method given a bad value fails here too, and the instance it was called on
			// stays unchanged.
			throw new IllegalArgumentException("trading terms");
		}
	}

	/** Reads the terms from the economy configuration. */
	public static TradingTerms fromConfig() {
		// The enabled flag and the three bond rates come from the exchange settings model.
		// Everything else is read straight from EconomyConfig, so a negative configured value
		// throws IllegalArgumentException from the constructor.
		ExchangeSettings model = ExchangeSettings.fromConfig();
		return new TradingTerms(model.enabled(),
				Fees.basisPoints(EconomyConfig.EXCHANGE_FEE_PERCENT.get()),
				ExchangeMath.bps(EconomyConfig.EXCHANGE_SPREAD_STEADY_PERCENT.get()),
				ExchangeMath.bps(EconomyConfig.EXCHANGE_SPREAD_RISKY_PERCENT.get()),
				ExchangeMath.bps(EconomyConfig.EXCHANGE_SPREAD_INDEX_PERCENT.get()),
				EconomyConfig.SHARE_HOLD_MINUTES.get() * MILLIS_PER_MINUTE,
				EconomyConfig.MAX_POSITION_PER_STOCK.get(),
				EconomyConfig.MAX_PORTFOLIO.get(),
				EconomyConfig.MAX_BONDS_PER_PLAYER.get(),
				model.bondRate1DayBps(), model.bondRate3DayBps(),
				model.bondRate7DayBps(),
				EconomyConfig.PRACTICE_STARTING_CREDITS.get(),
				EconomyConfig.EXCHANGE_ACTIONS_PER_MINUTE.get());
	}

	/**
	 * Only RISKY gets the risky spread; every other type gets the steady spread. Index outlooks
	 * read spreadIndexBps directly instead.
	 */
	public int spreadBps(StockType type) {
		return type == StockType.RISKY ? spreadRiskyBps : spreadSteadyBps;
	}

	public int bondRateBps(BondTerm term) {
		// A switch expression over an enum with no default must name every constant, so adding a
		// BondTerm constant stops compilation until a case is added here.
		return switch (term) {
			case ONE_DAY -> bondRate1DayBps;
			case THREE_DAYS -> bondRate3DayBps;
			case SEVEN_DAYS -> bondRate7DayBps;
		};
	}

	public TradingTerms withEnabled(boolean next) {
		return new TradingTerms(next, feeBps, spreadSteadyBps, spreadRiskyBps,
				spreadIndexBps, holdMillis, maxPositionPerStock, maxPortfolio,
				maxBonds, bondRate1DayBps, bondRate3DayBps, bondRate7DayBps,
				practiceStart, actionsPerMinute);
	}

	/**
	 * Arguments are fee, steady, risky and index spread, in that order, all in basis points.
	 */
	public TradingTerms withCosts(int fee, int steady, int risky, int index) {
		return new TradingTerms(enabled, fee, steady, risky, index, holdMillis,
				maxPositionPerStock, maxPortfolio, maxBonds, bondRate1DayBps,
				bondRate3DayBps, bondRate7DayBps, practiceStart,
				actionsPerMinute);
	}

	public TradingTerms withHold(long millis) {
		return new TradingTerms(enabled, feeBps, spreadSteadyBps, spreadRiskyBps,
				spreadIndexBps, millis, maxPositionPerStock, maxPortfolio,
				maxBonds, bondRate1DayBps, bondRate3DayBps, bondRate7DayBps,
				practiceStart, actionsPerMinute);
	}

	/**
	 * Replaces the per-stock position cap, the portfolio cap and the bond count together; zero is
	 * accepted for each.
	 */
	public TradingTerms withLimits(long position, long portfolio, int bonds) {
		return new TradingTerms(enabled, feeBps, spreadSteadyBps, spreadRiskyBps,
				spreadIndexBps, holdMillis, position, portfolio, bonds,
				bondRate1DayBps, bondRate3DayBps, bondRate7DayBps,
				practiceStart, actionsPerMinute);
	}

	public TradingTerms withPractice(long start) {
		return new TradingTerms(enabled, feeBps, spreadSteadyBps, spreadRiskyBps,
				spreadIndexBps, holdMillis, maxPositionPerStock, maxPortfolio,
				maxBonds, bondRate1DayBps, bondRate3DayBps, bondRate7DayBps,
				start, actionsPerMinute);
	}

	/**
	 * Passing less than 1 throws from the constructor.
	 */
	public TradingTerms withActionsPerMinute(int actions) {
		return new TradingTerms(enabled, feeBps, spreadSteadyBps, spreadRiskyBps,
				spreadIndexBps, holdMillis, maxPositionPerStock, maxPortfolio,
				maxBonds, bondRate1DayBps, bondRate3DayBps, bondRate7DayBps,
				practiceStart, actions);
	}
}
