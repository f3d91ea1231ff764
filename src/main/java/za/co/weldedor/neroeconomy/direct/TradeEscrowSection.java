/*
 * Holds, per player account, the Lots offered in live direct trades, in a LinkedHashMap behind
 * instance-level synchronization. Trades replace an account's list as offers change. The list is
 * later released to the swap or to a give-back, or delivered to the Vault by returnToVault and
 * recover. Every change to the map calls setDirty, so the section is saved. The codec writes one
 * row per account, keyed by its stableKey. Decoding drops non-player accounts, invalid lots and
 * accounts left with no lots.
 */
package za.co.weldedor.neroeconomy.direct;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.book.VaultGoods;
import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.goods.LotHolder;
import za.co.weldedor.neroeconomy.goods.Lots;
import za.co.weldedor.neroeconomy.trade.Accounts;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

/**
 * Goods each player has placed in a live direct trade, held in escrow
 * per player account until the swap or a cancellation.
 */
public final class TradeEscrowSection extends EconomySection implements LotHolder {
    public static final Codec<TradeEscrowSection> CODEC = codec();

    /** Stacks one player may hold in escrow: one full offer. */
    public static final int MAX_STACKS = TradeOffer.SLOTS;
    /**
     * Only PlayerAccountId keys are stored, and no key maps to an empty list, because both replace
     * and fromRows remove empty entries.
     */
    private final Map<AccountId, List<Lot>> held = new LinkedHashMap<>();

    public synchronized List<Lot> held(AccountId player) {
        List<Lot> stacks = held.get(player);
        // Callers get an immutable copy, so later escrow changes do not show through it; an
        // unknown account gives an empty list.
        return stacks == null ? List.of() : List.copyOf(stacks);
    }

    public synchronized long total(AccountId player, String item, int payload) {
        List<Lot> stacks = held.get(player);
        // An account with no escrow totals zero for every item.
        return stacks == null ? 0 : Lots.total(stacks, item, payload);
    }

    public synchronized Set<AccountId> owners() {
        return Set.copyOf(held.keySet());
    }

    @Override
    public synchronized void forEachLot(Consumer<Lot> visitor) {
        for (List<Lot> stacks : held.values()) {
            stacks.forEach(visitor);
        }
    }

    @Override
    public synchronized boolean isEmpty() {
        return held.isEmpty();
    }

    /**
     * Replaces one trader's escrow with their current offer. Fails for
     * non-player accounts and for more than {@link #MAX_STACKS} lots.
     */
    public synchronized boolean replace(AccountId player, List<Lot> proposal) {
        // Null lots inside the proposal are dropped before counting. For example, nine lots plus
        // two nulls pass, while ten lots fail and leave the old escrow untouched.
        if (!(player instanceof PlayerAccountId) || proposal == null) {
            return false;
        }
        List<Lot> next = new ArrayList<>(proposal.size());
        for (Lot lot : proposal) if (lot != null) next.add(lot);
        if (next.size() > MAX_STACKS) {
            return false;
        }
        // An unchanged proposal succeeds without marking the section dirty.
        if (next.equals(held.getOrDefault(player, List.of()))) {
            return true;
        }
        // An empty proposal removes the account, keeping the no-empty-list rule.
        if (next.isEmpty()) {
            held.remove(player);
        } else {
            held.put(player, next);
        }
        setDirty();
        return true;
    }

    /** Removes a player's escrowed goods and returns them. */
    public synchronized List<Lot> release(AccountId player) {
        // A null player or an account without escrow returns an empty list and leaves the section
        // clean.
        List<Lot> stacks = player == null ? null : held.remove(player);
        if (stacks == null) {
            return List.of();
        }
        setDirty();
        return List.copyOf(stacks);
    }

    /**
     * Releases a player's goods and delivers them to their Vault.
     */
    public synchronized List<Lot> returnToVault(TradeEnv env, AccountId player) {
        EconomyStore store = owner();
        // Without an owning store or an env, nothing is released, so the goods stay in escrow
        // rather than being lost.
        if (store == null || env == null) {
            return List.of();
        }
        // Goods leave the escrow before delivery; each lot then goes to the player's Vault one by
        // one.
        List<Lot> stacks = release(player);
        for (Lot lot : stacks) {
            VaultGoods.deliver(store, env, player, lot);
        }
        return stacks;
    }

    /**
     * Returns every escrowed lot to its owner's Vault. Returns the number
     * of lots returned.
     */
    public synchronized int recover(TradeEnv env) {
        if (owner() == null || env == null) {
            return 0;
        }
        int recovered = 0;
        // A copy of the keys is iterated, because returnToVault removes entries from held during
        // the loop. The result counts lots, not items.
        for (AccountId owner : new ArrayList<>(held.keySet())) {
            recovered += returnToVault(env, owner).size();
        }
        return recovered;
    }

    /** Drops a player's escrow, returning what was held. */
    public synchronized List<Lot> forgetPlayer(UUID player) {
        // The UUID is wrapped as a player account directly, bypassing Accounts.of.
        return player == null ? List.of() : release(new PlayerAccountId(player));
    }

    /** A player's escrowed goods as JSON rows of item and count. */
    public synchronized JsonArray exportFor(UUID player) {
        JsonArray out = new JsonArray();
        // Only item and count are exported; the payload of each lot is not included.
        for (Lot lot : held(Accounts.of(player))) {
            JsonObject row = new JsonObject();
            row.addProperty("item", lot.item());
            row.addProperty("count", lot.count());
            out.add(row);
        }
        return out;
    }

    private record LotRow(String item, int count, int payload) {
        /**
         * A missing payload reads as 0.
         */
        static final Codec<LotRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("item").forGetter(LotRow::item),
            Codec.INT.fieldOf("count").forGetter(LotRow::count),
            Codec.INT.optionalFieldOf("payload", 0).forGetter(LotRow::payload)
        ).apply(i, LotRow::new));
    }

    private record AccountRow(String account, List<LotRow> stacks) {
        static final Codec<AccountRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("account").forGetter(AccountRow::account),
            LotRow.CODEC.listOf().optionalFieldOf("stacks", List.of()).forGetter(AccountRow::stacks)
        ).apply(i, AccountRow::new));
    }

    private static Codec<TradeEscrowSection> codec() {
        return RecordCodecBuilder.create(i -> i.group(
            AccountRow.CODEC.listOf().optionalFieldOf("accounts", List.of()).forGetter(TradeEscrowSection::rows)
        ).apply(i, TradeEscrowSection::fromRows));
    }

    /**
     * Rows follow the map's insertion order and key each account by its stableKey.
     */
    private synchronized List<AccountRow> rows() {
        List<AccountRow> rows = new ArrayList<>(held.size());
        held.forEach((player, stacks) -> rows.add(new AccountRow(
            player.stableKey(),
            stacks.stream().map(lot -> new LotRow(lot.item(), lot.count(), lot.payload())).toList()
        )));
        return rows;
    }

    private static TradeEscrowSection fromRows(List<AccountRow> rows) {
        TradeEscrowSection section = new TradeEscrowSection();
        for (AccountRow row : rows) {
            AccountId player = Accounts.parse(row.account());
            // Rows whose key does not parse to a player account are skipped.
            if (!(player instanceof PlayerAccountId)) continue;
            // Two rows for the same account are merged into one list, with the later row's lots
            // appended.
            List<Lot> stacks = section.held.computeIfAbsent(player, ignored -> new ArrayList<>());
            for (LotRow lot : row.stacks()) {
                // Lots failing Lot.valid are dropped one by one, without rejecting the rest of the
                // row.
                if (Lot.valid(lot.item(), lot.count(), lot.payload())) {
                    stacks.add(new Lot(lot.item(), lot.count(), lot.payload()));
                }
            }
            if (stacks.isEmpty()) section.held.remove(player);
        }
        return section;
    }
}
