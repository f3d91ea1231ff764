/*
 * Bundles the trading terms, stock registry, alert sink and two action limiters that exchange
 * operations read. Terms and both limiters are required, while a missing registry or alert sink
 * falls back to a built-in default.
 */
package za.co.weldedor.neroeconomy.exchange;

import za.co.weldedor.neroeconomy.trade.AlertSink;

/** Market dependencies passed into exchange decisions. */
public record ExchangeEnv(TradingTerms terms, StockRegistry registry, AlertSink alerts,
		ActionLimiter limiter, ActionLimiter practiceLimiter) {

	/**
	 * A null terms value or a null limiter is rejected at construction, so every later caller can
	 * use them without checks.
	 */
	public ExchangeEnv(TradingTerms terms, StockRegistry registry, AlertSink alerts,
			ActionLimiter limiter, ActionLimiter practiceLimiter) {
		if (terms == null || limiter == null || practiceLimiter == null) {
			throw new IllegalArgumentException("exchange environment");
		}
		this.terms = terms;
		this.registry = registry == null ? StockRegistry.UNAVAILABLE : registry;
		this.alerts = alerts == null ? AlertSink.NONE : alerts;
		this.limiter = limiter;
		this.practiceLimiter = practiceLimiter;
	}

	/**
	 * Each with method rebuilds the record through the constructor, so the same validation and
	 * defaults apply.
	 */
	public ExchangeEnv with(TradingTerms next) {
		return new ExchangeEnv(next, this.registry, this.alerts, this.limiter, this.practiceLimiter);
	}

	public ExchangeEnv with(StockRegistry next) {
		return new ExchangeEnv(this.terms, next, this.alerts, this.limiter, this.practiceLimiter);
	}
}
