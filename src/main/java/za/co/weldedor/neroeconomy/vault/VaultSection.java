/*
 * Wraps one Vault and puts every public read and write behind this section's monitor, so callers
 * on different threads see each change whole. Mutators call setDirty only when the vault reports a
 * change, except deliver, which marks it every time. CODEC saves the vault as a list of account
 * rows built by rows() and loads through fromRows, which rebuilds a fresh section and skips any
 * account key or lot it cannot use. The static helpers reach the section through EconomyStore.
 */
package za.co.weldedor.neroeconomy.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.goods.LotHolder;
import za.co.weldedor.neroeconomy.goods.StackLimit;

/**
 * Saved vault state: goods held per account awaiting pickup, with synchronized access to the
 * {@link Vault} it wraps.
 */
public final class VaultSection extends EconomySection implements LotHolder {
    public static final Codec<VaultSection> CODEC = codec();

    /** The vault section of {@code server}'s economy store. */
    public static VaultSection get(MinecraftServer server) {
        return EconomyStore.get(server).vault();
    }

    /** Erases a player's vault, sweeps the goods it referenced, then runs the post-erasure step. */
    public static void eraseFor(MinecraftServer server, UUID player) {
        // A null server or player does nothing, and the later steps do not run.
        if (server == null || player == null) {
            return;
        }
        EconomyStore store = EconomyStore.get(server);
        // The player's stacks are removed before the goods sweep, so the sweep already sees the
        // vault without them; afterErasure runs last of all.
        store.vault().forgetPlayer(player);
        store.goods().sweep();
        EconomyStore.afterErasure(server, player);
    }

    private static AccountId account(UUID player) {
        // A null player maps to a null account, which the vault finds no entry for, so reads for
        // it return an empty list or zero.
        return player == null ? null : new PlayerAccountId(player);
    }

    /** A copy of this account's stacks. */
    public synchronized List<Lot> stacks(AccountId account) {
        return vault.stacks(account);
    }

    public synchronized List<Lot> stacks(UUID player) {
        return vault.stacks(account(player));
    }

    public synchronized int stackCount(AccountId account) {
        return vault.stackCount(account);
    }

    /** A null player holds nothing. */
    public synchronized int stackCount(UUID player) {
        return vault.stackCount(account(player));
    }

    /** How much of (item, payload) this account holds, summed across its stacks. */
    public synchronized long total(AccountId account, String item, int payload) {
        return vault.total(account, item, payload);
    }

    public synchronized Map<Lot.Key, Long> totals(AccountId account) {
        return vault.totals(account);
    }

    public synchronized boolean overCap(AccountId account, int cap) {
        return vault.overCap(account, cap);
    }

    public synchronized long revision(AccountId account) {
        return vault.revision(account);
    }

    /** A copy, safe to use outside the lock. */
    public synchronized Set<AccountId> accounts() {
        return vault.accounts();
    }

    /**
     * The visitor runs while this section's lock is held.
     */
    @Override
    public synchronized void forEachLot(Consumer<Lot> visitor) {
        vault.forEachLot(visitor);
    }

    @Override
    public synchronized boolean isEmpty() {
        return vault.isEmpty();
    }

    /** Whether a deposit of this list would be accepted in full, without depositing anything. */
    public synchronized boolean canAccept(AccountId account, Collection<Lot> lots, int cap, StackLimit limit) {
        return vault.canAccept(account, lots, cap, limit);
    }

    /** Deposits in full or not at all. */
    public synchronized boolean deposit(AccountId account, Collection<Lot> lots, int cap, StackLimit limit) {
        if (!vault.deposit(account, lots, cap, limit)) {
            return false;
        }
        setDirty();
        return true;
    }

    /** Delivery path: may exceed {@code cap}; the result reports by how far. */
    public synchronized Vault.Delivery deliver(AccountId account, Collection<Lot> lots, int cap, int hardBound,
            StackLimit limit) {
        // Dirty is marked even when the merge left the holdings as they were, for example when
        // lots is null or empty.
        Vault.Delivery delivery = vault.deliver(account, lots, cap, hardBound, limit);
        setDirty();
        return delivery;
    }

    public synchronized long withdraw(AccountId account, String item, int payload, long count) {
        // Nothing is marked dirty when the account is missing, the count is zero or less, or
        // nothing matched.
        long taken = vault.withdraw(account, item, payload, count);
        if (taken > 0) {
            setDirty();
        }
        return taken;
    }

    /** Removes an exact Lot in full, or nothing. */
    public synchronized boolean take(AccountId account, Lot lot) {
        // Vault.take checks the summed total before withdrawing, so a lot the account holds only
        // in part is never half removed.
        if (!vault.take(account, lot)) {
            return false;
        }
        setDirty();
        return true;
    }

    public synchronized Lot withdrawAt(AccountId account, int index, int count) {
        // Null means no change: the account holds nothing, the index is outside its stacks, or the
        // count is zero or less.
        Lot taken = vault.withdrawAt(account, index, count);
        if (taken != null) {
            setDirty();
        }
        return taken;
    }

    /** Replaces an account's holdings wholesale. */
    public synchronized boolean replaceAll(AccountId account, List<Lot> stacks) {
        if (!vault.replaceAll(account, stacks)) {
            return false;
        }
        setDirty();
        return true;
    }

    /** Erases a player's stacks and returns what was removed. */
    public synchronized List<Lot> forgetPlayer(UUID player) {
        if (player == null) {
            return List.of();
        }
        // Erasing an account with no stacks returns an empty list, so the section stays clean.
        List<Lot> destroyed = vault.erase(account(player));
        if (!destroyed.isEmpty()) {
            setDirty();
        }
        return destroyed;
    }

    /** A player's stacks as item and count rows. */
    public synchronized JsonArray exportFor(UUID player) {
        JsonArray out = new JsonArray();
        // Each row carries only item and count; the payload is not written, so lots of the same
        // item with different payloads appear as separate rows with the same item.
        for (Lot lot : vault.stacks(account(player))) {
            JsonObject row = new JsonObject();
            row.addProperty("item", lot.item());
            row.addProperty("count", lot.count());
            out.add(row);
        }
        return out;
    }

    /**
     * On load a missing payload field decodes as 0.
     */
    private record LotRow(String item, int count, int payload) {
        static final Codec<LotRow> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(Codec.STRING.fieldOf("item").forGetter(LotRow::item), Codec.INT.fieldOf("count")
                .forGetter(LotRow::count), Codec.INT.optionalFieldOf("payload", 0)
                .forGetter(LotRow::payload))
            .apply(instance, LotRow::new));
    }

    private record AccountRow(String account, List<LotRow> stacks) {
        /**
         * A missing stacks field decodes as an empty list, and such a row restores nothing.
         */
        static final Codec<AccountRow> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(Codec.STRING.fieldOf("account").forGetter(AccountRow::account),
                LotRow.CODEC.listOf().optionalFieldOf("stacks", List.of()).forGetter(AccountRow::stacks))
            .apply(instance, AccountRow::new));
    }

    private static Codec<VaultSection> codec() {
        // A missing accounts field decodes as an empty section; saving goes through rows() and
        // loading through fromRows.
        return RecordCodecBuilder.create(instance -> instance
            .group(AccountRow.CODEC.listOf().optionalFieldOf("accounts", List.of()).forGetter(VaultSection::rows))
            .apply(instance, VaultSection::fromRows));
    }

    private synchronized List<AccountRow> rows() {
        List<AccountRow> rows = new ArrayList<>();
        // The snapshot is taken under the lock, and each account is saved under its stableKey
        // string, which parseAccount reads back on load.
        vault.snapshot().forEach((account, stacks) -> rows.add(new AccountRow(account.stableKey(), stacks.stream()
            .map(lot -> new LotRow(lot.item(), lot.count(), lot.payload()))
            .toList())));
        return rows;
    }

    /**
     * Rows whose account key does not parse are skipped, and lots that fail Lot.valid are dropped.
     * A row left with no valid lots adds no account, because restore ignores empty lists. Two rows
     * for the same account are appended one after the other, in the order they were read.
     */
    private static VaultSection fromRows(List<AccountRow> rows) {
        VaultSection section = new VaultSection();
        for (AccountRow row : rows) {
            AccountId account = parseAccount(row.account());
            if (account == null) {
                continue;
            }
            List<Lot> stacks = new ArrayList<>(row.stacks().size());
            for (LotRow lot : row.stacks()) {
                if (Lot.valid(lot.item(), lot.count(), lot.payload())) {
                    stacks.add(new Lot(lot.item(), lot.count(), lot.payload()));
                }
            }
            section.vault.restore(account, stacks);
        }
        return section;
    }

    private static AccountId parseAccount(String key) {
        if (key == null) {
            return null;
        }
        int separator = key.indexOf(':');
        // An index of -1 means there is no colon, and 0 means the kind is empty; both are
        // rejected. For example, ":abc" is rejected.
        if (separator < 1) {
            return null;
        }
        String kind = key.substring(0, separator);
        // Only the first colon splits the key, so "system:a:b" passes "a:b" to
        // SystemAccountId.parse.
        String value = key.substring(separator + 1);
        if ("system".equals(kind)) {
            return SystemAccountId.parse(value);
        }
        // Any kind other than system or player yields null, so that row is skipped.
        if (!"player".equals(kind)) {
            return null;
        }
        try {
            return new PlayerAccountId(UUID.fromString(value));
        } catch (IllegalArgumentException malformed) {
            // A player value that is not a UUID yields null rather than failing the whole load.
            return null;
        }
    }

    /**
     * Public methods touch this only while holding the section's monitor; fromRows fills it on a
     * new section before that section is returned.
     */
    private final Vault vault = new Vault();
}
