/*
 * Exposes one account's vault in an EconomyStore as a goods source and a goods receiver for
 * trades. The two factory methods return anonymous adapters that capture the store, trade
 * environment and account, and every delivery goes through deliver, which applies the vault caps
 * and raises a VAULT_FULL alert when the cap is exceeded.
 */
package za.co.weldedor.neroeconomy.book;

import java.util.List;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.trade.TradeEnv;
import za.co.weldedor.neroeconomy.vault.Vault;

public final class VaultGoods {

    private VaultGoods() { }

    public static GoodsOrigin origin(EconomyStore store, TradeEnv env, AccountId account) {
        return new GoodsOrigin() {
            @Override
            public boolean holds(Lot lot) {
                // A lot counts as held only when the vault's total for the same item and payload
                // is at least its count, so 3 matching items against a lot of 5 reports false.
                return lot != null
                        && store.vault().total(
                        account, lot.item(), lot.payload()) >= lot.count();
            }

            @Override
            public boolean take(Lot lot) {
                return lot != null && store.vault().take(account, lot);
            }

            @Override
            public void restore(Lot lot) {
                // Undoing a take re-delivers through deliver, so the normal caps and the
                // VAULT_FULL alert apply to restored goods too.
                deliver(store, env, account, lot);
            }
        };
    }

    public static GoodsReceiver receiver(
            EconomyStore store, TradeEnv env, AccountId account) {
        return new GoodsReceiver() {
            @Override
            public boolean canTake(Lot lot) {
                // Acceptance is checked against the trade cap (vaultTradeCap), not the vault cap
                // that deliver uses.
                return lot != null && store.vault().canAccept(account,
                        List.of(lot), env.settings().vaultTradeCap(),
                        env.limit());
            }

            @Override
            public boolean give(Lot lot) {
                // Reports success once deliver returns, whether or not the delivery went over cap.
                deliver(store, env, account, lot);
                return true;
            }
        };
    }

    public static void deliver(
            EconomyStore store, TradeEnv env, AccountId account, Lot lot) {
        // A null lot is ignored silently.
        if (lot == null) return;
        Vault.Delivery delivery = store.vault().deliver(account, List.of(lot),
                env.settings().vaultCap(), env.settings().vaultHardBound(),
                env.limit());
        // Going over cap does not abort the delivery; it only raises an alert for the account.
        if (delivery.overCap()) {
            env.alerts().raise(account, EconomyAlerts.Kind.VAULT_FULL);
        }
    }
}
