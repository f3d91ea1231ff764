package za.co.weldedor.neroeconomy.vault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.goods.Lots;
import za.co.weldedor.neroeconomy.goods.StackLimit;

/**
 * Goods held per account awaiting collection, kept as a stack list per account.
 *
 * <p>This class does no locking of its own; {@link VaultSection} guards and persists it.
 */
public final class Vault {
    /** One delivery's outcome. */
    public record Delivery(int stacks, boolean overCap, boolean overBound) {}

    /**
     * Insertion-ordered, so snapshot() and the save write accounts in a stable order. An account
     * is only a key while it holds at least one stack, because store() removes emptied lists and
     * restore() skips empty ones.
     */
    private final Map<AccountId, List<Lot>> vaults = new LinkedHashMap<>();
    /**
     * Not cleared by erase(), so an erased account keeps its last revision instead of dropping
     * back to 0. Not saved: after a load every account reads 0.
     */
    private final Map<AccountId, Long> revisions = new HashMap<>();
    /**
     * One counter shared by all accounts, so every touch gets a value above any earlier revision.
     * Example: touching A, then B, then A gives A=1, B=2, then A=3.
     */
    private long changes;

    /** A copy of this account's stacks. */
    public List<Lot> stacks(AccountId account) {
        List<Lot> held = vaults.get(account);

        return held == null ? List.of() : List.copyOf(held);
    }

    public int stackCount(AccountId account) {
        List<Lot> held = vaults.get(account);

        return held == null ? 0 : held.size();
    }

    /** How much of (item, payload) this account holds, summed across its stacks. */
    public long total(AccountId account, String item, int payload) {
        List<Lot> held = vaults.get(account);

        return held == null ? 0 : Lots.total(held, item, payload);
    }

    public Map<Lot.Key, Long> totals(AccountId account) {
        List<Lot> held = vaults.get(account);

        return held == null ? Map.of() : Lots.totals(held);
    }

    /** Whether an account holds more stacks than {@code cap}. */
    public boolean overCap(AccountId account, int cap) {
        // A negative cap counts as 0, so holding any stack at all is over it.
        return stackCount(account) > Math.max(0, cap);
    }

    /** The accounts that currently hold anything. */
    public Set<AccountId> accounts() {
        return Set.copyOf(vaults.keySet());
    }

    public boolean isEmpty() {
        return vaults.isEmpty();
    }

    /** Increases on every change to the account, so consumers can invalidate composed snapshots. */
    public long revision(AccountId account) {
        return revisions.getOrDefault(account, 0L);
    }

    /** Visits each held lot. */
    public void forEachLot(Consumer<Lot> visitor) {
        for (List<Lot> held : vaults.values()) {
            held.forEach(visitor);
        }
    }

    /** Whether {@link #deposit} would accept {@code lots} in full, without holding anything. */
    public boolean canAccept(AccountId account, Collection<Lot> lots, int cap, StackLimit limit) {
        if (account == null || lots == null || limit == null) {
            return false;
        }

        List<Lot> held = vaults.getOrDefault(account, List.of());
        int allowed = Math.max(0, cap);

        // The current size is checked as well as the merged size. An account already over the cap,
        // for example after deliver(), is refused even when the merge adds no stacks. Example: cap
        // 9 with 12 held is refused.
        return held.size() <= allowed
                && Lots.merge(held, lots, limit).size() <= allowed;
    }

    /** Deposits in full or not at all. */
    public boolean deposit(AccountId account, Collection<Lot> lots, int cap, StackLimit limit) {
        if (!canAccept(account, lots, cap, limit)) {
            return false;
        }

        // The merge is redone against the current holdings rather than reusing canAccept's result.
        store(account, Lots.merge(vaults.getOrDefault(account, List.of()), lots, limit));
        return true;
    }

    /**
     * Merges {@code lots} in regardless of the cap and reports whether the result exceeds
     * {@code cap} or {@code hardBound}.
     */
    public Delivery deliver(AccountId account, Collection<Lot> lots, int cap, int hardBound,
                            StackLimit limit) {
        if (account == null || limit == null) {
            throw new IllegalArgumentException("delivery");
        }

        List<Lot> held = vaults.getOrDefault(account, List.of());
        // Null lots merge as nothing.
        List<Lot> merged = Lots.merge(held, lots == null ? List.of() : lots, limit);

        // A merge that changes nothing leaves the stored list and the revision untouched.
        if (!merged.equals(held)) {
            store(account, merged);
        }

        // Both flags judge the resulting size, not the growth, so every delivery to an account
        // already past a limit reports it again.
        return new Delivery(merged.size(), merged.size() > Math.max(0, cap),
                merged.size() > Math.max(0, hardBound));
    }

    /** Withdraws up to {@code count} of (item, payload) and returns how much was taken. */
    public long withdraw(AccountId account, String item, int payload, long count) {
        List<Lot> held = vaults.get(account);
        // An unknown account or a non-positive count takes nothing and leaves the revision alone.
        if (held == null || count <= 0) {
            return 0;
        }

        Lots.Taken taken = Lots.take(held, item, payload, count);
        if (taken.taken() > 0) {
            store(account, taken.stacks());
        }
        return taken.taken();
    }

    /** Removes the full count of one exact Lot, or nothing if the account holds less. */
    public boolean take(AccountId account, Lot lot) {
        // The total is checked first because withdraw() takes whatever is there. Without this
        // check, a short account would lose its partial amount and still return false.
        if (lot == null || total(account, lot.item(), lot.payload()) < lot.count()) {
            return false;
        }
        return withdraw(account, lot.item(), lot.payload(), lot.count()) == lot.count();
    }

    /** Withdraws up to {@code count} out of one stack, leaving the rest of it in place. */
    public Lot withdrawAt(AccountId account, int index, int count) {
        List<Lot> held = vaults.get(account);

        if (held == null || index < 0 || index >= held.size() || count <= 0) {
            return null;
        }

        Lot stack = held.get(index);
        // A count larger than the stack is clipped. The returned Lot carries only the clipped
        // amount.
        int moved = Math.min(count, stack.count());
        List<Lot> next = new ArrayList<>(held);

        // Removing an emptied stack shifts every later index down by one, and callers walking
        // indexes must allow for it.
        if (moved == stack.count()) {
            next.remove(index);
        } else {
            next.set(index, stack.withCount(stack.count() - moved));
        }

        store(account, next);
        return stack.withCount(moved);
    }

    /**
     * Replaces an account's holdings. Null entries are dropped; an empty list erases the account.
     * Reports whether anything changed.
     */
    public boolean replaceAll(AccountId account, List<Lot> stacks) {
        if (account == null || stacks == null) {
            return false;
        }
        List<Lot> next = new ArrayList<>(stacks.size());
        for (Lot lot : stacks) {
            if (lot != null) {
                next.add(lot);
            }
        }
        // Compared after nulls are dropped, so an unchanged list neither stores nor bumps the
        // revision.
        if (next.equals(vaults.getOrDefault(account, List.of()))) {
            return false;
        }
        store(account, next);
        return true;
    }

    /** Removes an account's held stacks and returns them. */
    public List<Lot> erase(AccountId account) {
        List<Lot> held = vaults.remove(account);
        if (held == null) {
            return List.of();
        }
        // The revision moves only when the account held something.
        touch(account);
        return List.copyOf(held);
    }

    /** Persistence copy. */
    public Map<AccountId, List<Lot>> snapshot() {
        Map<AccountId, List<Lot>> copy = new LinkedHashMap<>();
        // Each list is copied, so later edits do not reach the persisted copy.
        vaults.forEach((account, held) -> copy.put(account, List.copyOf(held)));
        return copy;
    }

    /** Restores one persisted account. Duplicate account snapshots are combined in source order. */
    public void restore(AccountId account, List<Lot> stacks) {
        if (account == null || stacks == null || stacks.isEmpty()) {
            return;
        }
        // Appends without merging, without any cap, and without touching the revision. Duplicate
        // rows for one account simply concatenate.
        vaults.computeIfAbsent(account, ignored -> new ArrayList<>()).addAll(stacks);
    }

    private void store(AccountId account, List<Lot> next) {
        if (next.isEmpty()) {
            vaults.remove(account);
        } else {
            // Keeps its own mutable copy, so the caller's list, possibly immutable, is never
            // aliased.
            vaults.put(account, new ArrayList<>(next));
        }
        touch(account);
    }

    private void touch(AccountId account) {
        revisions.put(account, ++changes);
    }
}
