package za.co.weldedor.neroeconomy.book;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

/**
 * The part of the rule market that a crossing needs. Defined here, where it is used, and
 * implemented by the rule market, so fills and placements do not need to know what a rule is.
 */
public interface RuleOrders {
    /** How many a rule order may still accept at this price. */
    int allowance(TradeEnv env, UUID ruleId, long unitPrice, int quantity, long now);

    /** A rule order was filled at this base value, with paid coin and any refund to its budget. */
    void filled(UUID ruleId, boolean buying, int quantity, long base, long paid, long refund, long now);

    /** Hand these goods to the rule. */
    boolean deliver(TradeEnv env, UUID ruleId, Lot lot);

    /** A rule order closed, handing back this escrow and these goods. */
    boolean closed(TradeEnv env, UUID ruleId, long escrowBack, Lot goodsBack);

    /** Something about this item changed that rules quoting it should know about. */
    void changed(String item);

    /** Whether this order belongs to a rule. */
    boolean owns(UUID ruleId, AccountId owner);
}
