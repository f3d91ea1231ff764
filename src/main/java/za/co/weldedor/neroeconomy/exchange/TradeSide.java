package za.co.weldedor.neroeconomy.exchange;

/** Which way an order goes. */
public enum TradeSide {
    /**
     * A quote records its side even when refused.
     */
    BUY,
    SELL
}
