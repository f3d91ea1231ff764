package za.co.weldedor.neroeconomy.offers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.book.GoodsOrigin;
import za.co.weldedor.neroeconomy.book.VaultGoods;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.trade.TradeEnv;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.vault.VaultStacks;

/**
 * The ItemStack-facing side of the offer book. It turns an offered run of items into server-built
 * {@link Lot}s, then hands those to the store's offer section.
 */
public final class OfferStacks {
    private OfferStacks() {
    }

    /**
     * The terms a player assembles in the picker. The goods they give come from two funnels in one
     * offer: a hand run and/or a few staged vault runs; the ask side is credits and/or one items run.
     * A zero-item ask has an empty {@code askItem}.
     */
    public record Terms(int handCount, List<Lot> vaultLots, long credits, String askItem, int askCount,
                        long askCredits) {
        /**
         * A null vault list counts as no vault runs. The copy freezes the list.
         */
        public Terms {
            vaultLots = vaultLots == null ? List.of() : List.copyOf(vaultLots);
        }
    }

    private static AccountId account(UUID player) {
        return new PlayerAccountId(player);
    }

    // -------------------------------------------------------------------- send

    /** Server-thread convenience that resolves the store and trade env itself. */
    public static OfferOutcome send(MinecraftServer server, UUID sender, ServerPlayer live,
                                    UUID recipient, Terms terms, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return OfferOutcome.refused(OfferResult.FROZEN);
        }
        // A null recipient is checked separately so it is reported as UNKNOWN_RECIPIENT rather
        // than INVALID.
        if (server == null || sender == null || terms == null || requestId == null || terms.handCount() < 0) {
            return OfferOutcome.refused(OfferResult.INVALID);
        }
        if (recipient == null) {
            return OfferOutcome.refused(OfferResult.UNKNOWN_RECIPIENT);
        }
        if (sender.equals(recipient)) {
            return OfferOutcome.refused(OfferResult.SELF);
        }
        // The store is resolved only after the cheap refusals have passed.
        EconomyStore store = EconomyStore.get(server);
        return send(store, Trading.env(store), sender, live, recipient, terms, requestId);
    }

    /**
     * Repeats every guard because it can be called directly. The refusal order is frozen, bad
     * input, recipient, self, goods, then the request id.
     */
    public static OfferOutcome send(EconomyStore store, TradeEnv env, UUID sender, ServerPlayer live,
                                    UUID recipient, Terms terms, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return OfferOutcome.refused(OfferResult.FROZEN);
        }
        if (store == null || env == null || sender == null || terms == null || requestId == null
                || terms.handCount() < 0) {
            return OfferOutcome.refused(OfferResult.INVALID);
        }
        if (recipient == null) {
            return OfferOutcome.refused(OfferResult.UNKNOWN_RECIPIENT);
        }
        if (sender.equals(recipient)) {
            return OfferOutcome.refused(OfferResult.SELF);
        }

        AccountId account = account(sender);
        // Every given run keeps its own origin, so a mixed hand+vault offer reserves each run from
        // where it physically lives.
        List<OffersSection.Given> given = new ArrayList<>();
        // Zero means no hand run; a negative count was already refused.
        if (terms.handCount() > 0) {
            if (live == null) {
                return OfferOutcome.refused(OfferResult.NOT_HOLDING);
            }
            // Goods from a player not allowed to trade them (e.g. creative) are refused.
            if (!GoodsSource.allowed(live)) {
                return OfferOutcome.refused(OfferResult.CREATIVE);
            }
            ItemStack held = live.getMainHandItem();
            // The stack must still hold the full count. Holding 10 while offering 16 is
            // NOT_HOLDING.
            if (held.isEmpty() || held.getCount() < terms.handCount()) {
                return OfferOutcome.refused(OfferResult.NOT_HOLDING);
            }
            // A detached copy is validated and turned into a lot; the held stack is not touched
            // here.
            ItemStack offered = held.copyWithCount(terms.handCount());
            // A failed check is UNTRADEABLE when the item carries the UNTRADEABLE tag, and
            // OVERSIZED otherwise.
            if (!MarketSavedData.tradeable(offered, live.registryAccess())) {
                return OfferOutcome.refused(offered.is(MarketSavedData.UNTRADEABLE)
                        ? OfferResult.UNTRADEABLE : OfferResult.OVERSIZED);
            }
            Lot lot = store.goods().lotOf(offered);
            if (lot == null) {
                return OfferOutcome.refused(OfferResult.NOT_HOLDING);
            }
            // The origin keeps the held stack by reference, so reservation can tell whether the
            // player still holds that exact stack.
            given.add(new OffersSection.Given(lot, hand(live, held, offered)));
        }
        // Staged vault runs are drawn from the sender's vault.
        GoodsOrigin vault = VaultGoods.origin(store, env, account);
        for (Lot lot : terms.vaultLots()) {
            // One null lot refuses the whole offer before anything is sent.
            if (lot == null) {
                return OfferOutcome.refused(OfferResult.INVALID);
            }
            given.add(new OffersSection.Given(lot, vault));
        }

        // Refusals above return before this call, so they never record the request id. A false
        // result is reported as STALE_REQUEST.
        if (!store.market().rememberRequest(sender, requestId)) {
            return OfferOutcome.refused(OfferResult.STALE_REQUEST);
        }
        OfferOutcome outcome = store.offers().send(env, account, account(recipient), given,
                terms.credits(), terms.askItem(), terms.askCount(), terms.askCredits(), null);
        return outcome;
    }

    /** The reservation source for a hand pull: the same stack, by reference. */
    private static GoodsOrigin hand(ServerPlayer sender, ItemStack held, ItemStack offered) {
        return new GoodsOrigin() {
            @Override
            public boolean holds(Lot lot) {
                return sender.getMainHandItem() == held && held.getCount() >= lot.count()
                        && ItemStack.isSameItemSameComponents(held, offered);
            }

            @Override
            public boolean take(Lot lot) {
                // Re-checks holds so it never shrinks a stack that changed after the offer was
                // built.
                if (!holds(lot)) {
                    return false;
                }
                held.shrink(lot.count());
                return true;
            }

            @Override
            public void restore(Lot lot) {
                // Hands back a new stack built from the offered copy rather than growing the held
                // stack, which may have moved or emptied since.
                VaultStacks.handBack(sender, offered.copyWithCount(lot.count()));
            }
        };
    }

    // ----------------------------------------------------- accept / decline / cancel

    /** Server-thread convenience that resolves the store and trade env itself. */
    public static OfferOutcome accept(MinecraftServer server, UUID actor, UUID offerId, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return OfferOutcome.refused(OfferResult.FROZEN);
        }
        if (server == null || actor == null || offerId == null || requestId == null) {
            return OfferOutcome.refused(OfferResult.INVALID);
        }
        EconomyStore store = EconomyStore.get(server);
        return accept(store, Trading.env(store), actor, offerId, requestId);
    }

    public static OfferOutcome accept(EconomyStore store, TradeEnv env, UUID actor, UUID offerId, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return OfferOutcome.refused(OfferResult.FROZEN);
        }
        if (store == null || env == null || actor == null || offerId == null || requestId == null) {
            return OfferOutcome.refused(OfferResult.INVALID);
        }
        // Checked after input validation, so invalid or frozen refusals never record the request
        // id.
        if (!store.market().rememberRequest(actor, requestId)) {
            return OfferOutcome.refused(OfferResult.STALE_REQUEST);
        }
        return store.offers().accept(env, offerId, account(actor));
    }

    public static OfferOutcome decline(MinecraftServer server, UUID actor, UUID offerId) {
        if (EconomyHealth.frozen()) {
            return OfferOutcome.refused(OfferResult.FROZEN);
        }
        // Decline and cancel report bad input as NOT_FOUND rather than INVALID, and take no
        // request id.
        if (server == null || actor == null || offerId == null) {
            return OfferOutcome.refused(OfferResult.NOT_FOUND);
        }
        EconomyStore store = EconomyStore.get(server);
        return decline(store, Trading.env(store), actor, offerId);
    }

    public static OfferOutcome decline(EconomyStore store, TradeEnv env, UUID actor, UUID offerId) {
        if (EconomyHealth.frozen()) {
            return OfferOutcome.refused(OfferResult.FROZEN);
        }
        if (store == null || env == null || actor == null || offerId == null) {
            return OfferOutcome.refused(OfferResult.NOT_FOUND);
        }
        return store.offers().decline(env, offerId, account(actor));
    }

    public static OfferOutcome cancel(MinecraftServer server, UUID actor, UUID offerId) {
        if (EconomyHealth.frozen()) {
            return OfferOutcome.refused(OfferResult.FROZEN);
        }
        if (server == null || actor == null || offerId == null) {
            return OfferOutcome.refused(OfferResult.NOT_FOUND);
        }
        EconomyStore store = EconomyStore.get(server);
        return cancel(store, Trading.env(store), actor, offerId);
    }

    public static OfferOutcome cancel(EconomyStore store, TradeEnv env, UUID actor, UUID offerId) {
        if (EconomyHealth.frozen()) {
            return OfferOutcome.refused(OfferResult.FROZEN);
        }
        if (store == null || env == null || actor == null || offerId == null) {
            return OfferOutcome.refused(OfferResult.NOT_FOUND);
        }
        return store.offers().cancel(env, offerId, account(actor));
    }

    // -------------------------------------------------------------------- mute

    public static void mute(MinecraftServer server, UUID player, boolean mute) {
        // Does nothing, silently, while frozen or given null input.
        if (server == null || player == null || EconomyHealth.frozen()) {
            return;
        }
        EconomyStore.get(server).offers().setMuted(account(player), mute);
    }

    /**
     * Still answers while frozen. Null input reads as not muted.
     */
    public static boolean muted(MinecraftServer server, UUID player) {
        return server != null && player != null
                && EconomyStore.get(server).offers().muted(account(player));
    }
}
