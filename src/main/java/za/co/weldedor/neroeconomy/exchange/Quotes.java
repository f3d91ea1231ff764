package za.co.weldedor.neroeconomy.exchange;

/**
 * Trade quotes at the listing's ask and bid: buying a number of units, buying
 * "X credits worth", selling, and forced payouts. Pure: nothing is changed.
 */
public final class Quotes {
    // Passed as the unit count of a sell order to sell every sellable unit.
    public static final long ALL = Long.MAX_VALUE;

    private Quotes() {
    }

    /**
     * Checks run in a fixed order and the first failure decides the result. A refused quote still
     * carries the ask, cost, fee and spend.
     */
    public static TradeQuote buy(TradingTerms terms, Listing listing, Holding holding,
            long invested, long balance, String stockId, long units, long now) {
        if (units < 1 || units > Holding.MAX_UNITS) {
            return TradeQuote.refused(TradeResult.INVALID, TradeSide.BUY, stockId, units);
        }
        if (!listing.tradeable()) {
            return TradeQuote.refused(listing.status(), TradeSide.BUY, stockId, units);
        }
        long ask = listing.ask();
        long cost = ExchangeMath.cost(units, ask);
        long fee = ExchangeMath.fee(cost, terms.feeBps());
        long spend = ExchangeMath.add(cost, fee);
        TradeResult result = TradeResult.OK;
        long position = holding == null ? 0L : holding.cost();
        // Oversized orders are refused before the limits, and funds are checked last. A player
        // both over a limit and short of funds sees the limit.
        if (cost == Long.MAX_VALUE || spend == Long.MAX_VALUE) {
            result = TradeResult.INVALID;
        } else if (ExchangeMath.add(position, cost) > terms.maxPositionPerStock()) {
            result = TradeResult.POSITION_LIMIT;
        } else if (ExchangeMath.add(invested, cost) > terms.maxPortfolio()) {
            result = TradeResult.PORTFOLIO_LIMIT;
        } else if (holding != null && holding.youngLots(now, terms.holdMillis()) >= Holding.MAX_YOUNG_LOTS) {
            result = TradeResult.SETTLING;
        } else if (spend > balance) {
            result = TradeResult.INSUFFICIENT_FUNDS;
        }
        return new TradeQuote(result, TradeSide.BUY, stockId, units, ask,
                cost, fee, 0L, 0L, 0L, 0L, 0L, spend, 0L,
                holding == null ? 0L : holding.earliestSellAt(now, terms.holdMillis()));
    }

    /** The "X credits worth" order: the largest whole-unit buy at the ask whose cost plus fee fits that amount. */
    public static TradeQuote buyForCredits(TradingTerms terms, Listing listing, Holding holding,
            long invested, long balance, String stockId, long credits, long now) {
        if (credits < 1) {
            return TradeQuote.refused(TradeResult.INVALID, TradeSide.BUY, stockId, 0L);
        }
        if (!listing.tradeable()) {
            return TradeQuote.refused(listing.status(), TradeSide.BUY, stockId, 0L);
        }
        // If even one unit plus its fee exceeds the amount, the result is TOO_SMALL, and the ask
        // is still reported.
        long units = ExchangeMath.unitsFor(credits, listing.ask(), terms.feeBps());
        if (units < 1) {
            return new TradeQuote(TradeResult.TOO_SMALL, TradeSide.BUY, stockId, 0L,
                    listing.ask(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }
        // Delegating re-runs every buy check, so limits or funds can still refuse the order.
        return buy(terms, listing, holding, invested, balance, stockId, units, now);
    }

    /** A sell order at the bid; {@link #ALL} sells every sellable unit. */
    public static TradeQuote sell(TradingTerms terms, Listing listing, Holding holding,
            String stockId, long units, long now, long gainCap) {
        if (units < 1) {
            return TradeQuote.refused(TradeResult.INVALID, TradeSide.SELL, stockId, units);
        }
        if (!listing.tradeable()) {
            return TradeQuote.refused(listing.status(), TradeSide.SELL, stockId, 0L);
        }
        if (holding == null || holding.isEmpty()) {
            return TradeQuote.refused(TradeResult.NOTHING_HELD, TradeSide.SELL, stockId, 0L);
        }
        long sellable = holding.sellableUnits(now, terms.holdMillis());
        long earliest = holding.earliestSellAt(now, terms.holdMillis());
        // With ALL and nothing sellable, wanted is 0, which is refused as HOLDING_PERIOD.
        long wanted = units == ALL ? sellable : units;
        long bid = listing.bid();
        TradeResult refusal = null;
        // Owning too few units is reported before the holding period.
        if (units != ALL && units > holding.units()) {
            refusal = TradeResult.NOT_ENOUGH_UNITS;
        } else if (wanted > sellable || wanted < 1) {
            // Some of the wanted units are still inside their holding period.
            refusal = TradeResult.HOLDING_PERIOD;
        }
        if (refusal != null) {
            return new TradeQuote(refusal, TradeSide.SELL, stockId, units == ALL ? 0L : units,
                    bid, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, sellable, earliest);
        }
        return sale(TradeResult.OK, stockId, wanted, bid,
                holding.basisOf(wanted, now, terms.holdMillis()), terms.feeBps(), gainCap,
                sellable, earliest);
    }

    /**
     * A forced payout of the whole holding at {@code bidCents}, with no holding
     * period. Applies the gain cap and the sell fee like any other sale.
     */
    public static TradeQuote payOut(TradingTerms terms, Holding holding, long bidCents, long gainCap) {
        // The basis is the whole holding cost, and every unit counts as sellable regardless of
        // age.
        TradeQuote quote = sale(TradeResult.OK, holding.stockId(), holding.units(), bidCents,
                holding.cost(), terms.feeBps(), gainCap, holding.units(), 0L);
        // A forced payout reports OK even when the gain cap reduced it.
        return quote.result() == TradeResult.GAIN_REDUCED ? quote.with(TradeResult.OK) : quote;
    }

    private static TradeQuote sale(TradeResult result, String stockId, long units, long bid,
            long basis, int feeBps, long gainCap, long sellable, long earliest) {
        long proceeds = ExchangeMath.proceeds(units, bid);
        long gain = Math.max(0L, proceeds - basis);
        long loss = Math.max(0L, basis - proceeds);
        // A negative cap counts as zero, so a capped gain pays back only the basis.
        long payable = Math.min(gain, Math.max(0L, gainCap));
        // A loss pays the actual sale value; a gain is clipped to its cap.
        long received = loss > 0L ? proceeds : ExchangeMath.add(basis, payable);
        long fee = ExchangeMath.fee(received, feeBps);
        TradeResult tagged = payable < gain ? TradeResult.GAIN_REDUCED : result;
        return new TradeQuote(tagged, TradeSide.SELL, stockId, units, bid, proceeds, fee,
                basis, gain, payable, gain - payable, loss, received - fee, sellable, earliest);
    }
}
