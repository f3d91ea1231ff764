package za.co.weldedor.neroeconomy.trader;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.book.VaultGoods;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.rules.RuleBinder;
import za.co.weldedor.neroeconomy.rules.RuleInventory;
import za.co.weldedor.neroeconomy.rules.RuleOutcome;
import za.co.weldedor.neroeconomy.rules.RuleSide;
import za.co.weldedor.neroeconomy.rules.TradeRule;
import za.co.weldedor.neroeconomy.trade.Accounts;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

/**
 * The Auto-Trader's rule binding: the owner's {@code trader:<location>}
 * rules, one rule per trader (delete-then-add on replacement). A trader
 * whose block is not at hand resolves to an unreachable, empty window.
 */
public final class TraderRules {
    /** Binding prefix for Auto-Trader rules: {@code trader:<location key>}. */
    public static final String BINDING_PREFIX = "trader:";

    /** This block's slot window over a binding target; {@code null} = unloaded. */
    @FunctionalInterface
    public interface Blocks {
        TraderInventory.Slots at(String keyed);
    }

    /**
     * Used when the block is not loaded. reachable() is false, so put diverts everything to
     * overflow and available is 0. With limit 0 nothing is filled, so set is not reached through
     * TraderInventory.
     */
    private static final TraderInventory.Slots UNLOADED = new TraderInventory.Slots() {
        @Override
        public boolean reachable() {
            return false;
        }

        @Override
        public boolean empty(int index) {
            // Reports every slot as occupied, so none looks free to fill.
            return false;
        }

        @Override
        public Lot unmodified(int index) {
            return null;
        }

        @Override
        public void set(int index, Lot lot) {
            throw new IllegalStateException("unloaded Auto-Trader");
        }

        @Override
        public int limit(String item) {
            return 0;
        }
    };

    private TraderRules() {
    }

    /** The binding the given key's traders use. */
    public static String binding(String keyed) {
        return BINDING_PREFIX + keyed;
    }

    /**
     * An ungated binder: every owner may supply. It never claims foreign
     * bindings and resolves only for the trader's registered owner.
     */
    public static RuleBinder binder(Blocks blocks) {
        return binder(blocks, owner -> true);
    }

    /**
     * The binder with a supply gate: {@code maySupply} decides whether a
     * selling rule's trader offers anything; buying rules are unaffected.
     */
    public static RuleBinder binder(Blocks blocks, Predicate<UUID> maySupply) {
        if (blocks == null || maySupply == null) throw new IllegalArgumentException("trader blocks");
        return (store, env, account, binding) -> resolve(blocks, maySupply, store, env, account, binding);
    }

    private static RuleInventory resolve(Blocks blocks, Predicate<UUID> maySupply, EconomyStore store, TradeEnv env, AccountId owner, String binding) {
        // Bindings without the "trader:" prefix get no inventory from this binder.
        if (store == null || binding == null || !binding.startsWith(BINDING_PREFIX)) return null;
        String keyed = binding.substring(BINDING_PREFIX.length());
        UUID player = Accounts.player(owner);
        // Only the registered owner's account resolves. Anyone else's rule with a matching binding
        // gets null.
        if (player == null || !player.equals(store.autoTraders().owner(keyed))) return null;
        TradeRule rule = store.rules().boundTo(owner, binding);
        // Overflow goes to the owner's vault.
        Consumer<Lot> home = lot -> VaultGoods.deliver(store, env, owner, lot);
        TraderInventory.Slots slots = blocks.at(keyed);
        // With no bound rule the trader counts as not selling, and its supply is ungated.
        boolean sells = rule != null && !rule.buys();
        // Only a selling rule's supply is gated by maySupply.
        return new TraderInventory(slots == null ? UNLOADED : slots, sells, home, !sells || maySupply.test(player));
    }

    /**
     * Set the owner's trader rule at {@code keyed}, replacing any older one.
     * Delete-then-add: a refused delete is returned as is; if the add is
     * refused the trader is left ruleless.
     */
    public static RuleOutcome apply(EconomyStore store, TradeEnv env, AccountId owner, String keyed, RuleSide side, boolean tag, String target, long limitPrice, int perDay, long total) {
        String binding = binding(keyed);
        TradeRule old = store.rules().boundTo(owner, binding);
        if (old != null) {
            // Deletion comes first to keep one rule per trader. A refused delete stops before the
            // add and leaves the old rule in place.
            RuleOutcome removed = store.rules().delete(env, owner, old.id());
            if (!removed.ok()) return removed;
        }
        return store.rules().add(env, owner, side, tag, target, limitPrice, perDay, total, binding, null);
    }

    /**
     * Drop every rule bound to the trader plus its claim.
     *
     * @return whether any bound rule was found or the claim was removed.
     */
    public static boolean release(EconomyStore store, TradeEnv env, String keyed) {
        if (store == null || env == null || keyed == null) return false;
        boolean released = false;
        // Deletes rules bound here by every owner, not only the registered one. Delete outcomes
        // are not checked.
        for (TradeRule rule : store.rules().boundTo(binding(keyed))) {
            store.rules().delete(env, rule.owner(), rule.id());
            released = true;
        }
        // remove sits left of ||, so the claim is always dropped, even when rules were found.
        return store.autoTraders().remove(keyed) || released;
    }
}
