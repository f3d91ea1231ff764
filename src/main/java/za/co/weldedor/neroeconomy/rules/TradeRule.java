package za.co.weldedor.neroeconomy.rules;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;

/**
 * A trade rule configured by its owner: side, target, limit price, daily limit,
 * goods total and binding, plus its runtime state.
 */
public record TradeRule(UUID id, AccountId owner, RuleSide side, boolean tag, String target,
        long limitPrice, int perDay, long total, String binding, boolean paused, RuleStatus status,
        int filledToday, long done, long budget, UUID orderId, long createdAt) {

    /** True for a buy rule (vs. sell). */
    public boolean buys() {
        // Any side other than BUY counts as selling.
        return side == RuleSide.BUY;
    }
}
