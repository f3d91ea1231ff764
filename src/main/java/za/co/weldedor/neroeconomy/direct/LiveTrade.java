/*
 * Runs one direct trade between two players on the server. It holds each side's player, TradeOffer
 * container, anchor block entity and opened menu in arrays indexed by the Side ordinal. Each tick
 * checks the freeze state, player presence and that both players still view this trade's menus. It
 * then settles any touched offer into Lots, mirrors them in the store's trade escrow, and runs
 * TradeSwap once the session reports it is due. Cancelling returns the escrow through the same
 * receivers used by the swap. Both paths end in finish, which deregisters the trade and closes the
 * windows. open must run before tick, because tick compares each player's current menu with the
 * one recorded there.
 */
package za.co.weldedor.neroeconomy.direct;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.book.GoodsReceiver;
import za.co.weldedor.neroeconomy.book.VaultGoods;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.GoodsSection;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.menu.DirectTradeMenu;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.trade.Accounts;
import za.co.weldedor.neroeconomy.trade.TradeEnv;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.vault.VaultStacks;

/**
 * Server-side body of one trade: two open trade windows, their offers
 * and the {@link TradeSession} that governs them.
 *
 * <p>Each tick the offers are settled: every slot is read into a Lot,
 * the escrow is replaced with the current offer, and once the session
 * is due both sides are swapped in one step.
 */
public final class LiveTrade {
    private final MinecraftServer server;
    private final TradeSession session;
    /**
     * Index 0 is always the first side and index 1 the second, matching TradeSession.Side
     * ordinals; the arrays below use the same layout.
     */
    private final ServerPlayer[] players = new ServerPlayer[2];
    private final TradeOffer[] offers = {new TradeOffer(), new TradeOffer()};
    private final BlockEntity[] anchors = new BlockEntity[2];
    private final AbstractContainerMenu[] menus = new AbstractContainerMenu[2];
    /**
     * Set once a side's window is known to be closed, so finish does not try to close it a second
     * time.
     */
    private final boolean[] windowGone = new boolean[2];

    LiveTrade(MinecraftServer server, ServerPlayer first, BlockEntity firstAnchor, ServerPlayer second, BlockEntity secondAnchor) {
        this.server = server;
        this.session = new TradeSession(Accounts.of(first.getUUID()), Accounts.of(second.getUUID()));
        this.players[0] = first;
        this.players[1] = second;
        this.anchors[0] = firstAnchor;
        this.anchors[1] = secondAnchor;
    }

    // ==================================================================
    // Accessors
    // ==================================================================

    public TradeSession session() {
        return session;
    }

    public ServerPlayer player(TradeSession.Side side) {
        return players[side.ordinal()];
    }

    public TradeOffer offer(TradeSession.Side side) {
        return offers[side.ordinal()];
    }

    /** Remaining lock, rounded up to whole tenths, for the synced data. */
    public int lockTenths() {
        // The remaining lock is divided by 100 and rounded up. For example, 250 gives (250+99)/100
        // = 3, and 0 gives 0. Large values are capped at Short.MAX_VALUE.
        return (int) Math.min(Short.MAX_VALUE, (session.lockRemaining(DirectTrades.clock()) + 99) / 100);
    }

    private EconomyStore store() {
        return EconomyStore.get(server);
    }

    private AccountId account(TradeSession.Side side) {
        return session.account(side);
    }

    private void tell(TradeSession.Side side, Component message) {
        ServerPlayer player = player(side);
        // A disconnected player gets no message; it is dropped, not queued.
        if (!player.hasDisconnected()) {
            player.sendSystemMessage(message);
        }
    }

    // ==================================================================
    // Offer identity
    // ==================================================================

    /** Offers may change only while the session allows it and the economy is not frozen. */
    public boolean mayEdit() {
        return session.editable() && !EconomyHealth.frozen();
    }

    /**
     * Whether this side may place the given stack in its offer at all.
     */
    public boolean accepts(TradeSession.Side side, ItemStack stack) {
        ServerPlayer player = player(side);
        // All three checks must pass: the session is editable and the economy is not frozen,
        // GoodsSource allows this player, and the market rules call the stack tradeable.
        return mayEdit()
            && GoodsSource.allowed(player)
            && MarketSavedData.tradeable(stack, player.registryAccess());
    }

    /**
     * Commits an offer if it was touched since it was last settled.
     */
    public void settle(TradeSession.Side side) {
        // Only an offer changed through the container is re-read; commit is called directly where
        // a fresh reading is needed anyway.
        if (offer(side).touched()) {
            commit(side);
        }
    }

    public void commit(TradeSession.Side side) {
        TradeOffer offer = offer(side);
        // The touched flag is cleared before the early return, so a change made while the session
        // is over or frozen is not read again unless the offer is touched once more.
        offer.settled();
        if (session.over() || EconomyHealth.frozen()) {
            return;
        }
        EconomyStore store = store();
        GoodsSection goods = store.goods();
        List<Lot> lots = new ArrayList<>(TradeOffer.SLOTS);
        boolean changed = false;
        // Each slot is read by lotIn, which may also rewrite or hand back the slot's stack.
        // Non-null readings are collected in slot order, and the new reading becomes the slot's
        // agreed Lot.
        for (int i = 0; i < TradeOffer.SLOTS; i++) {
            Lot before = offer.agreed(i);
            Lot now = lotIn(side, i, goods);
            if (now != null) {
                lots.add(now);
            }
            // A slot counts as changed when it gains or loses a Lot, or when the Lot differs. For
            // example, an agreed Lot of 5 that now reads 3 is a change.
            if ((now == null) ? (before != null) : !now.equals(before)) {
                changed = true;
            }
            offer.agree(i, now);
        }
        // With no slot changed, neither the escrow nor the session hears about this settlement.
        if (!changed) {
            return;
        }
        // replace refuses non-player accounts and more than MAX_STACKS lots. In that case the
        // whole trade is cancelled, and the agreed Lots already written above stay in the offer.
        if (!store.tradeEscrow().replace(account(side), lots)) {
            cancel(TradeSession.CancelReason.NOT_ALLOWED, null);
            return;
        }
        // The session reports whether the goods change came while the offer was locked; in that
        // case it is also told the swap is refused.
        if (session.goodsChanged(side) == TradeSession.Change.LOCKED) {
            session.swapRefused();
        }
    }

    // ==================================================================
    // Settlement
    // ==================================================================

    /** The Lot is the server's reading, never the client's claim. */
    private Lot lotIn(TradeSession.Side side, int slot, GoodsSection goods) {
        TradeOffer offer = offer(side);
        ItemStack stack = offer.stack(slot);
        if (stack.isEmpty()) {
            if (stack != ItemStack.EMPTY) {
                offer.put(slot, ItemStack.EMPTY); //! an empty stack that isn't the shared EMPTY is replaced by it
            }
            return null;
        }
        // A slot still holding the agreed goods keeps its agreement when the
        // count did not grow; if it grew while the stack is no longer
        // acceptable, the excess is handed back.
        Lot before = offer.agreed(slot);
        // seen is the slot's reading through peekLot; lotOf below is used only once the stack has
        // been found acceptable.
        Lot seen = goods.peekLot(stack);
        boolean acceptable = accepts(side, stack);
        // Worked cases for a slot whose agreed Lot is 5 of the same goods. A reading of 3 returns
        // the 3, lowering the agreement. A reading of 8 on an unacceptable stack hands 3 back and
        // keeps 5. A reading of 8 on an acceptable stack falls through to lotOf.
        if (before != null && seen != null && seen.sameGoods(before)) {
            if (seen.count() <= before.count()) {
                return seen; //! only ever lower the agreement
            }
            if (!acceptable) {
                // split removes the excess from the slot's stack in place, so the slot is left
                // holding exactly the agreed count.
                VaultStacks.handBack(player(side), stack.split(stack.getCount() - before.count()));
                return before;
            }
        }
        if (acceptable) {
            Lot lot = goods.lotOf(stack);
            if (lot != null) {
                return lot;
            }
        }
        // Anything that cannot be offered goes back to the player.
        offer.put(slot, ItemStack.EMPTY);
        VaultStacks.handBack(player(side), stack);
        return null;
    }

    /**
     * Collects the agreed Lots, not fresh readings; these are what swap sends to TradeSwap.
     */
    private List<Lot> lots(TradeSession.Side side) {
        List<Lot> lots = new ArrayList<>(TradeOffer.SLOTS);
        for (int i = 0; i < TradeOffer.SLOTS; i++) {
            Lot lot = offer(side).agreed(i);
            if (lot != null) {
                lots.add(lot);
            }
        }
        return lots;
    }

    /**
     * Summed as long, so nine full lots cannot overflow.
     */
    private static long itemCount(List<Lot> lots) {
        long total = 0;
        for (Lot lot : lots) {
            total += lot.count();
        }
        return total;
    }

    /** A player's offered credits; state-checked by the session. */
    public void setCredits(TradeSession.Side side, long amount, UUID requestId) {
        // A call without a request id, or one after the session ended, is dropped with no message.
        if (session.over() || requestId == null) {
            return;
        }
        ServerPlayer player = player(side);
        // Only amounts in 1..MAX_CREDITS are checked against spendable currency; zero or
        // out-of-range amounts go straight to the session to judge. For example, offering 500 with
        // 300 spendable sends the too_many message and leaves the session unchanged.
        if (amount > 0 && amount <= TradeSession.MAX_CREDITS) {
            long spendable = NeroEconomyCommon.CURRENCY_PROVIDER.spendable(player.getUUID());
            if (spendable < amount) {
                tell(side, Component.translatable(
                    "message.neroeconomy.direct_trade.credits.too_many", amount, spendable));
                return;
            }
        }
        // The request id and the market's rememberRequest are handed to the session together; the
        // session's Change result decides which message, if any, the player sees.
        TradeSession.Change change = session.setCredits(side, amount, requestId, store().market()::rememberRequest);
        if (change == TradeSession.Change.INVALID) {
            tell(side, Component.translatable("message.neroeconomy.direct_trade.credits.invalid"));
        } else if (change == TradeSession.Change.LOCKED) {
            tell(side, Component.translatable("message.neroeconomy.direct_trade.locked"));
        }
    }

    /** Settle both offers first, so a confirmation always sees the current offers. */
    public void confirm(TradeSession.Side side, int revision, UUID requestId) {
        if (session.over() || requestId == null) {
            return;
        }
        settle(TradeSession.Side.FIRST);
        settle(TradeSession.Side.SECOND);
        // The revision the player confirmed and the current clock go to the session; a
        // STALE_REVISION result is reported as the offer having changed.
        TradeSession.Change change = session.confirm(side, revision, requestId, store().market()::rememberRequest, DirectTrades.clock());
        if (change == TradeSession.Change.STALE_REVISION) {
            tell(side, Component.translatable("message.neroeconomy.direct_trade.changed"));
        }
        // A completed swap arrives through swap(), called from tick.
    }

    public void withdraw(TradeSession.Side side) {
        // Only a LOCKED result is reported back to the player.
        if (session.withdraw(side) == TradeSession.Change.LOCKED) {
            tell(side, Component.translatable("message.neroeconomy.direct_trade.locked"));
        }
    }

    // ==================================================================
    // Opening
    // ==================================================================

    /**
     * Opens both windows. A player whose window cannot open cancels the
     * trade.
     */
    boolean open() {
        // Each player's window is titled with the other player's name. The menu factory records
        // the built menu in menus, which tick and finish compare against.
        for (TradeSession.Side side : TradeSession.Side.values()) {
            ServerPlayer player = player(side);
            Component title = Component.translatable("container.neroeconomy.direct_trade", player(side.other()).getName());
            OptionalInt windowId = player.openMenu(
                new SimpleMenuProvider(
                    (id, inventory, who) -> {
                        DirectTradeMenu menu = new DirectTradeMenu(id, inventory, this, side);
                        menus[side.ordinal()] = menu;
                        return menu;
                    },
                    title
                )
            );
            // If the second window fails, the first is already open; cancel reaches finish, which
            // closes it again.
            if (windowId.isEmpty() || session.over()) {
                cancel(TradeSession.CancelReason.NOT_ALLOWED, null);
                return false;
            }
        }
        return true;
    }

    // ==================================================================
    // Tick for settlement
    // ==================================================================

    private boolean present(TradeSession.Side side) {
        ServerPlayer player = player(side);
        // Being online is not enough: the server's player list must still map the UUID to this
        // very ServerPlayer instance, because a reconnect creates a different instance.
        return !player.hasDisconnected() && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private TradePresence.Party party(TradeSession.Side side) {
        ServerPlayer player = player(side);
        BlockEntity anchor = anchors[side.ordinal()];
        return new TradePresence.Party(
            present(side),
            player.isAlive(),
            player.isSpectator(),
            anchor != null && IntentGuard.anchored(player, anchor)
        );
    }

    private TradePresence.Verdict presence() {
        ServerPlayer first = players[0];
        ServerPlayer second = players[1];
        boolean sameLevel = first.level() == second.level();
        return TradePresence.check(
            party(TradeSession.Side.FIRST),
            party(TradeSession.Side.SECOND),
            sameLevel,
            sameLevel ? first.distanceToSqr(second) : Double.NaN,
            EconomyConfig.TRADE_RANGE_BLOCKS.get()
        );
    }

    /**
     * One server tick.
     */
    void tick(long now) {
        // An ended session only needs deregistering; it is not settled again.
        if (session.over()) {
            DirectTrades.ended(this);
            return;
        }
        if (EconomyHealth.frozen()) {
            cancel(TradeSession.CancelReason.STOPPED, null);
            return;
        }
        TradePresence.Verdict verdict = presence();
        if (!verdict.ok()) {
            cancel(verdict.cancelReason(), null);
            return;
        }
        // Sides are checked in order, so a closed second window still lets the first side settle
        // before the cancel.
        for (TradeSession.Side side : TradeSession.Side.values()) {
            if (player(side).containerMenu != menus[side.ordinal()]) {
                //! A player no longer looking at this trade's window ends the
                //! trade before their offer can be settled or confirmed.
                cancel(TradeSession.CancelReason.CLOSED, null);
                return;
            }
            settle(side);
        }
        // The swap runs only after both offers were settled in this same tick.
        if (session.due(now)) {
            swap();
        }
    }

    // ==================================================================
    // Committing the swap
    // ==================================================================

    private GoodsReceiver receiver(TradeSession.Side side, boolean mayUseInventory, long[] vaulted) {
        EconomyStore store = store();
        TradeEnv env = Trading.env(store);
        ServerPlayer player = player(side);
        AccountId account = account(side);
        // The inventory decision is made once, when the receiver is built. A false
        // mayUseInventory, an absent, dead or removed player sends every lot to the Vault.
        boolean live = mayUseInventory && present(side) && player.isAlive() && !player.isRemoved();
        return new GoodsReceiver() {
            @Override
            public boolean canTake(Lot lot) {
                // Every lot is accepted, since give always has the Vault to fall back on.
                return true;
            }

            @Override
            public boolean give(Lot lot) {
                // Without a live player, or when the goods give no stack, the whole lot is
                // delivered to the Vault and counted as vaulted.
                ItemStack stack = live ? store.goods().stackOf(lot) : ItemStack.EMPTY;
                if (stack.isEmpty()) {
                    VaultGoods.deliver(store, env, account, lot);
                    vaulted[0] += lot.count();
                    return true;
                }
                // giveOrDeliver reports how many items reached the player; the rest count as
                // vaulted. For example, a lot of 64 with 40 moved adds 24 to vaulted and returns
                // true; all 64 moved returns false.
                int moved = VaultStacks.giveOrDeliver(store, player, stack);
                vaulted[0] += lot.count() - moved;
                return moved < lot.count();
            }
        };
    }

    /**
     * The swap instant: both sides are exchanged in one execution. Goods
     * go to the player's inventory where possible and to their Vault
     * otherwise.
     */
    private void swap() {
        EconomyStore store = store();
        NeroEconomyCommon.CURRENCY_PROVIDER.spendable(player(TradeSession.Side.FIRST).getUUID());
        NeroEconomyCommon.CURRENCY_PROVIDER.spendable(player(TradeSession.Side.SECOND).getUUID());
        // One-element arrays let the anonymous receivers add to a count that swap reads
        // afterwards.
        long[] firstVaulted = new long[1];
        long[] secondVaulted = new long[1];
        TradeSwap.Outcome outcome = TradeSwap.execute(
            store,
            Trading.env(store),
            account(TradeSession.Side.FIRST),
            session.credits(TradeSession.Side.FIRST),
            lots(TradeSession.Side.FIRST),
            receiver(TradeSession.Side.FIRST, true, firstVaulted),
            account(TradeSession.Side.SECOND),
            session.credits(TradeSession.Side.SECOND),
            lots(TradeSession.Side.SECOND),
            receiver(TradeSession.Side.SECOND, true, secondVaulted)
        );
        // On refusal, the offers and escrow stay as they are, so the trade continues.
        if (!outcome.ok()) {
            // The swap was refused; both players are told why.
            session.swapRefused();
            for (TradeSession.Side side : TradeSession.Side.values()) {
                // Each side gets the refusal reason under its own translation key.
                tell(side, Component.translatable("message.neroeconomy.direct_trade.swap.refused", Component.translatable(outcome.result().translationKey(side))));
            }
            return;
        }
        session.swapped();
        //! The goods are delivered; clear what the windows still show.
        offers[0].empty();
        offers[1].empty();
        TradeSwap.Terms terms = outcome.terms();
        // firstSent counts what the first side gave, so it is the second side's received count in
        // the second done call.
        long firstSent = itemCount(outcome.first());
        long secondSent = itemCount(outcome.second());
        done(
            TradeSession.Side.FIRST,
            firstSent,
            secondSent,
            terms,
            firstVaulted[0]
        );
        done(
            TradeSession.Side.SECOND,
            secondSent,
            firstSent,
            terms,
            secondVaulted[0]
        );
        finish();
    }

    private void done(TradeSession.Side side, long gaveItems, long gotItems, TradeSwap.Terms terms, long vaulted) {
        tell(
            side,
            Component
                .translatable(
                    "message.neroeconomy.direct_trade.done",
                    gaveItems,
                    terms.credits(side),
                    gotItems,
                    terms.receives(side)
                )
        );
        // The tax line shows the tax figure of the other side and appears only when it is
        // positive.
        if (terms.tax(side.other()) > 0) {
            tell(
                side,
                Component.translatable("message.neroeconomy.direct_trade.done.tax", terms.tax(side.other()))
            );
        }
        // Vault delivery is mentioned only when at least one item went there.
        if (vaulted > 0) {
            tell(
                side,
                Component.translatable("message.neroeconomy.direct_trade.to_vault", vaulted)
            );
        }
    }

    // ==================================================================
    // Cancellation
    // ==================================================================

    /** The window went away; the trade ends. */
    public void windowClosed(TradeSession.Side side) {
        // The flag is set before cancelling, so finish does not close a window that is already
        // gone.
        windowGone[side.ordinal()] = true;
        cancel(TradeSession.CancelReason.CLOSED, null);
    }

    /**
     * Cancels the trade and returns every good to its owner.
     *
     * @param toVault the one player whose Vault takes their pieces even if
     *                their inventory has room.
     */
    void cancel(TradeSession.CancelReason reason, TradeSession.Side toVault) {
        // Repeated cancels, such as from windowClosed after a swap, do nothing once the session is
        // over.
        if (session.over()) {
            return;
        }
        // While frozen, settlement is skipped; commit would return early anyway.
        if (!EconomyHealth.frozen()) {
            //! Settle last-moment changes so they are returned as well.
            settle(TradeSession.Side.FIRST);
            settle(TradeSession.Side.SECOND);
        }
        // If the session refuses the cancel, nothing is returned and the windows stay open.
        if (!session.cancel(reason)) {
            return;
        }
        EconomyStore store = store();
        for (TradeSession.Side side : TradeSession.Side.values()) {
            long[] vaulted = new long[1];
            // The toVault side gets a receiver that never uses the inventory. A null toVault lets
            // both sides receive into their inventories. The goods come from the escrow, not from
            // the slot stacks.
            List<Lot> back = TradeSwap.giveBack(store, account(side), receiver(side, side != toVault, vaulted));
            // Emptying the offer afterwards keeps the window from still showing goods that were
            // already given back.
            offer(side).empty();
            tell(
                side,
                Component.translatable(
                    "message.neroeconomy.direct_trade.cancelled",
                    Component.translatable(session.cancelReason().translationKey()),
                    itemCount(back)
                )
            );
            if (vaulted[0] > 0) {
                tell(
                    side,
                    Component.translatable("message.neroeconomy.direct_trade.to_vault", vaulted[0])
                );
            }
        }
        finish();
    }

    private void finish() {
        // Deregistering comes first, so the trade leaves DirectTrades even if closing a window
        // fails.
        DirectTrades.ended(this);
        for (TradeSession.Side side : TradeSession.Side.values()) {
            ServerPlayer player = player(side);
            //! Close any window that still shows this trade.
            if (!windowGone[side.ordinal()] && menus[side.ordinal()] != null && player.containerMenu == menus[side.ordinal()]) {
                windowGone[side.ordinal()] = true;
                // closeContainer also tells the client, so a disconnected player only gets the
                // server-side doCloseContainer.
                if (player.hasDisconnected()) {
                    player.doCloseContainer();
                } else {
                    player.closeContainer();
                }
            }
        }
    }
}
