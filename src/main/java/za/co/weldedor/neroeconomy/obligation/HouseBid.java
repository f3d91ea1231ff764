package za.co.weldedor.neroeconomy.obligation;

import java.util.UUID;

/** The outcome of one house-auction bid; {@code displaced} is {@code null} on a refusal. */
public record HouseBid(HouseBid.Result result, UUID displaced) {
    /**
     * Refusals never name a displaced bidder.
     */
    public static HouseBid refused(Result result) {
        return new HouseBid(result, null);
    }

    /**
     * Every result other than PLACED is a refusal.
     */
    public boolean ok() {
        return result == Result.PLACED;
    }

    public enum Result {
        PLACED,
        FROZEN,
        NOT_FOUND,
        ENDED,
        TOO_LOW,
        ORBIT,
        VAULT_FULL,
        REFUND_BLOCKED,
        FUNDS,
        MARKET_CLOSED,
    }
}
