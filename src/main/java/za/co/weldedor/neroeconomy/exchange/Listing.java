/*
 * Pairs a status with a price and spread; ask and bid come from ExchangeMath, and refused listings
 * carry zero price and spread.
 */
package za.co.weldedor.neroeconomy.exchange;

public record Listing(TradeResult status, long priceCents, int spreadBps) {
    public static Listing refused(TradeResult status) {
        return new Listing(status, 0L, 0);
    }

    public boolean tradeable() {
        return status.ok();
    }

    public long ask() {
        return ExchangeMath.ask(priceCents, spreadBps);
    }

    public long bid() {
        return ExchangeMath.bid(priceCents, spreadBps);
    }
}
