package za.co.weldedor.neroeconomy.rules;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

/**
 * Resolves a rule's binding to the inventory the rule refills from or banks into.
 */
@FunctionalInterface
public interface RuleBinder {
    /** @return the inventory the binding points at */
    RuleInventory resolve(EconomyStore store, TradeEnv env, AccountId owner, String binding);
}
