package za.co.weldedor.neroeconomy.trade;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;

/**
 * How trading tells an account holder that something happened.
 */
@FunctionalInterface
public interface AlertSink {

    void raise(AccountId account, EconomyAlerts.Kind kind);

    /**
     * This sink discards every alert; TradeEnv substitutes it when no sink is given.
     */
    AlertSink NONE = (account, kind) -> {};
}
