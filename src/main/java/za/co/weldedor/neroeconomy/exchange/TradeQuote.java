package za.co.weldedor.neroeconomy.exchange;

/**
 * The breakdown one trade would settle at. All amounts are cents. A refused quote only echoes
 * the requested units, unpriced.
 */
public record TradeQuote(
        TradeResult result,
        TradeSide side,
        String stockId,
        long units,
        long unitPriceCents,
        long total,
        long fee,
        long costBasis,
        long gain,
        long gainPayable,
        long gainForfeited,
        long loss,
        long net,
        long sellableUnits,
        long earliestSellAt) {

    /**
     * A null id becomes "" and negative units become 0, so a refused quote never holds null or
     * negative units.
     */
    public static TradeQuote refused(TradeResult result, TradeSide side, String stockId, long units) {
        return new TradeQuote(result, side, stockId == null ? "" : stockId, Math.max(0, units),
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public boolean ok() {
        return result.ok();
    }

    public String reasonKey() {
        return result.ok() ? "" : result.translationKey();
    }

    /** The same trade with a different result. */
    public TradeQuote with(TradeResult verdict) {
        // Every amount is kept, so a quote switched to a refusal still carries its prices, unlike
        // refused().
        return new TradeQuote(verdict, side, stockId, units, unitPriceCents, total, fee, costBasis,
                gain, gainPayable, gainForfeited, loss, net, sellableUnits, earliestSellAt);
    }
}
