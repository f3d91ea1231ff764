/*
 * Turns a stock's, an index's or a bond's parameters into bad, typical and good one-week results
 * for a stake. For a stock, week() adds up seven clamped daily log-return distributions into a
 * weekly mean and standard deviation. outcome() then evaluates the lognormal at minus Z, zero and
 * plus Z deviations and takes half the spread off on the way in and the fee on the way out.
 * index() fits one lognormal to the average of its members' weekly models. bond() uses no model,
 * since its payout is fixed.
 */
package za.co.weldedor.neroeconomy.exchange;

import java.util.Collection;

import za.co.weldedor.neroeconomy.economy.Fees;

/**
 * Estimates bad, typical and good net outcomes of holding for one week.
 * Daily log returns are modelled as normal distributions clamped at the
 * daily price limit.
 */
public final class WeekOutlook {
	/** Length of the outlook in days. */
	private static final int DAYS = 7;
	/** Standard normal quantile used for the bad and good paths. */
	static final double Z = 1.2815515655446004D;
	/**
	 * Basis points in one whole.
	 */
	private static final double BPS = 10_000D;

	private WeekOutlook() {
	}

	/** Stake, resulting values and net and gross changes in basis points. */
	public record Outcome(long stake, long bad, long typical, long good,
			int badBasisPoints, int typicalBasisPoints, int goodBasisPoints,
			int days, int grossBadBasisPoints, int grossTypicalBasisPoints,
			int grossGoodBasisPoints) {
	}

	public static Outcome stock(StockDefinition definition,
			ExchangeSettings settings, TradingTerms terms, long stepMillis,
			long stake) {
		// Index 0 is the weekly mean log return and index 1 its standard deviation.
		double[] model = week(definition, settings, stepMillis);
		// Dividend yield is a percent scaled by six sevenths; for example, a yield of 7 gives
		// 0.06.
		double yield = definition.dividendYield() / 100D * (DAYS - 1) / DAYS;
		return outcome(model[0], model[1], yield, terms.spreadBps(definition.type()),
				terms.feeBps(), stake, DAYS);
	}

	/**
	 * Approximates the equally weighted average of the members by a lognormal
	 * with matching mean and variance.
	 */
	public static Outcome index(Collection<StockDefinition> constituents,
			ExchangeSettings settings, TradingTerms terms, long stepMillis,
			long stake) {
		// With no members, mean and deviation are both 0, so all three paths have a gross of 1 and
		// show only the trading costs.
		if (constituents == null || constituents.isEmpty()) {
			return outcome(0D, 0D, 0D, terms.spreadIndexBps(), terms.feeBps(),
					stake, DAYS);
		}
		double mean = 0D;
		double second = 0D;
		for (StockDefinition entry : constituents) {
			double[] model = week(entry, settings, stepMillis);
			// Lognormal mean exp(μ+σ²/2). The next lines add its variance raw²(e^{σ²}−1) with no
			// covariance term, so members are treated as independent.
			double raw = StrictMath.exp(model[0] + model[1] * model[1] / 2D);
			mean += raw;
			second += raw * raw * StrictMath.expm1(model[1] * model[1]);
		}
		mean /= constituents.size();
		second /= ((double) constituents.size()) * constituents.size();
		// Moment matching: σ² = ln(1+var/mean²) and μ = ln(mean) − σ²/2 reproduce the averaged
		// mean and variance.
		double variance = StrictMath.log1p(second / (mean * mean));
		return outcome(StrictMath.log(mean) - variance / 2D,
				StrictMath.sqrt(variance), 0D, terms.spreadIndexBps(),
				terms.feeBps(), stake, DAYS);
	}

	public static Outcome bond(BondTerm term, TradingTerms terms, long stake) {
		// A negative stake counts as 0, and the change is then 0 instead of a division by zero.
		// For example, a stake of 1000 earning 20 interest gives 200 bps on all three paths, over
		// term.days() rather than seven days.
		long principal = Math.max(0L, stake);
		long gross = ExchangeMath.add(principal,
				BondTerm.interest(principal, terms.bondRateBps(term)));
		int days = term.days();
		int change = principal == 0L ? 0 : (int) ExchangeMath.mulDiv(
				gross - principal, 10_000L, principal, false);
		return new Outcome(principal, gross, gross, gross, change, change,
				change, days, change, change, change);
	}

	/** Returns compound log-return mean and standard deviation for the week. */
	static double[] week(StockDefinition definition, ExchangeSettings settings,
			long stepMillis) {
		// A step of at least 1 ms avoids dividing by zero; for example, 60_000 ms steps give
		// 10_080 steps per week.
		long step = Math.max(1L, stepMillis);
		// number of price steps in one week
		double steps = 6.048E8D / step;
		double stepSigma = PriceModel.volatilityPerStep(definition.volatility(),
				step);
		// Each step keeps (1−reversion)² of the earlier variance. Below 1, the per-step variances
		// form a geometric series; at or above 1 (for example, reversion 0), they add linearly.
		double retained = (1D - settings.reversion()) * (1D - settings.reversion());
		double squareTotal;
		if (retained >= 1D) {
			squareTotal = stepSigma * stepSigma * steps;
		} else {
			squareTotal = stepSigma * stepSigma * (1D - StrictMath.pow(
					retained, steps)) / (1D - retained);
		}

		double mean = StrictMath.log1p(definition.drift() / 100D) / DAYS;
		double sigma = StrictMath.sqrt(squareTotal / DAYS);
		// Capping at 0.99 keeps log1p(-cap) finite. For example, a 1000 bps day limit gives cap
		// 0.1, low ≈ −0.1054 and high ≈ 0.0953.
		double cap = Math.min(0.99D, settings.dayLimitBps(definition.type())
				/ BPS);
		// The negated tests also catch NaN; in that case the mean is used unclamped and the
		// deviation is 0.
		if (!(sigma > 0D) || !(cap > 0D)) {
			return new double[] {mean * DAYS, 0D};
		}
		double low = StrictMath.log1p(-cap);
		double high = StrictMath.log1p(cap);
		double lowZ = (low - mean) / sigma;
		double highZ = (high - mean) / sigma;
		double lowP = cumulative(lowZ);
		double highP = 1D - cumulative(highZ);
		double inside = 1D - lowP - highP;
		double phiLow = density(lowZ);
		double phiHigh = density(highZ);
		// Censored mean: probability mass beyond each bound is placed at that bound. The next
		// expression is the matching second moment.
		double truncatedMean = low * lowP + high * highP + mean * inside
				- sigma * (phiHigh - phiLow);
		double truncatedSquare = low * low * lowP + high * high * highP
				+ mean * mean * inside + 2D * mean * sigma * (phiLow - phiHigh)
				+ sigma * sigma * (inside + lowZ * phiLow - highZ * phiHigh);
		double totalMean = truncatedMean * DAYS;
		// Seven independent days add their variances, floored at zero against rounding error.
		double totalVariance = Math.max(0D,
				(truncatedSquare - truncatedMean * truncatedMean) * DAYS);
		return new double[] {totalMean, StrictMath.sqrt(totalVariance)};
	}

	private static Outcome outcome(double meanLog, double sigmaLog,
			double growthAdjustment, int spreadBps, int feeBps, long stake,
			int days) {
		long balance = Math.max(0L, stake);
		// For example, a 100 bps spread and a 100 bps fee give buy 0.005 and sell 0.01, so net ≈
		// 0.9704, or −296 bps on a flat gross.
		double buy = spreadBps / (2D * BPS);
		double sell = Math.min(feeBps, Fees.MAX_BASIS_POINTS) / BPS;
		double net = (1D - buy) / (1D + buy) * (1D - sell) / (1D + sell);
		double[] gross = new double[3];
		long[] values = new long[3];
		int[] change = new int[3];
		for (int i = 0; i < gross.length; i++) {
			// i = 0, 1 and 2 give the bad path, the median and the good path.
			gross[i] = StrictMath.exp(meanLog + (i - 1) * Z * sigmaLog);
			double compounded = gross[i] * net
					+ growthAdjustment / (1D + buy) / (1D + sell);
			// Floored, then clamped between zero and a fixed ceiling before the cast to long.
			double value = Math.max(0D, Math.min(4.611686018427388E18D,
					StrictMath.floor(balance * compounded)));
			values[i] = (long) value;
			// Net changes include costs and the growth adjustment; the gross changes below include
			// neither.
			change[i] = (int) Math.round((compounded - 1D) * BPS);
		}
		return new Outcome(balance, values[0], values[1], values[2], change[0], change[1],
				change[2], days, (int) Math.round((gross[0] - 1D) * BPS),
				(int) Math.round((gross[1] - 1D) * BPS),
				(int) Math.round((gross[2] - 1D) * BPS));
	}

	private static double density(double value) {
		return StrictMath.exp(-0.5D * value * value) / StrictMath.sqrt(2D
				* StrictMath.PI);
	}

	static double cumulative(double value) {
		// Polynomial approximation of erf at |value|/√2, mirrored for negative values.
		double t = 1D / (1D + 0.3275911D * Math.abs(value) / StrictMath.sqrt(2D));
		double poly = t * (0.254829592D + t * (-0.284496736D
				+ t * (1.421413741D + t * (-1.453152027D + t * 1.061405429D))));
		double erf = 1D - poly * StrictMath.exp(-value * value / 2D);
		return value >= 0D ? 0.5D * (1D + erf) : 0.5D * (1D - erf);
	}
}
