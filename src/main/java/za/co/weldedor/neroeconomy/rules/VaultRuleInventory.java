/*
 * Presents the owner's item vault as a rule inventory. Reads and removals cover only pristine
 * lots, and deposits go through VaultGoods.deliver with the same environment. Room is estimated
 * from the vault's stack count against the trade cap.
 */
package za.co.weldedor.neroeconomy.rules;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.book.VaultGoods;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

/**
 * A rule inventory backed by the owner's own item vault.
 */
public final class VaultRuleInventory implements RuleInventory {
    private final EconomyStore store;
    private final TradeEnv env;
    private final AccountId owner;

    public VaultRuleInventory(EconomyStore store, TradeEnv env, AccountId owner) {
        this.store = store;
        this.env = env;
        this.owner = owner;
    }

    @Override
    public boolean reachable() {
        // The owner's vault is always reachable.
        return true;
    }

    @Override
    public long available(String key) {
        return store.vault().total(owner, key, Lot.PRISTINE);
    }

    @Override
    public Map<String, Long> goods() {
        Map<String, Long> out = new TreeMap<>();
        store.vault().totals(owner).forEach((k, v) -> {
            // Totals are keyed by lot, so several pristine keys for one item are summed into a
            // single entry.
            if (k.pristine()) out.merge(k.item(), v, Long::sum);
        });
        return out;
    }

    @Override
    public boolean take(Lot lot) {
        // Refusing non-pristine lots here keeps removals in line with available, which counts only
        // pristine stock.
        return lot != null && lot.pristine() && store.vault().take(owner, lot);
    }

    @Override
    public void put(Lot lot) {
        VaultGoods.deliver(store, env, owner, lot);
    }

    @Override
    public long room(String key) {
        // Free stack slots up to the vault cap, plus the headroom on partial stacks of this item.
        List<Lot> stacks = store.vault().stacks(owner);
        int cap = env.settings().vaultTradeCap();
        // Returning 0 when the vault is already over the cap keeps the result from going negative.
        if (stacks.size() > cap) return 0;
        int perStack = Math.max(1, env.limit().limit(key, Lot.PRISTINE));
        // For example, with a cap of 10, 7 stacks and 64 per stack, this gives 192; one partial
        // stack of 40 of this item then adds 24, for 216.
        long room = (long) (cap - stacks.size()) * perStack;
        for (Lot s : stacks) {
            if (s.is(key, Lot.PRISTINE) && s.count() < perStack) room += perStack - s.count();
        }
        return room;
    }
}
