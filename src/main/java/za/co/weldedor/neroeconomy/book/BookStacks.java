package za.co.weldedor.neroeconomy.book;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.trade.TradeEnv;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.vault.VaultStacks;

/**
 * The order book's inventory-facing entry points. The book itself only ever sees {@link Lot}s,
 * {@link GoodsOrigin}s and {@link GoodsReceiver}s; this is where actual item stacks meet the trading
 * logic.
 */
public final class BookStacks {
    private BookStacks() {
    }

    /** @param offered a copy of the held stack at the quantity offered for sale. */
    public record HandSale(Placed placed, ItemStack offered) {
    }

    private static AccountId account(UUID player) {
        return new PlayerAccountId(player);
    }

    /**
     * Sell what a player is holding in their main hand. Players whose game mode is not allowed to
     * trade goods are refused.
     */
    public static HandSale sellFromHand(ServerPlayer seller, int quantity, long unitPrice, UUID requestId) {
        // The frozen check comes first, so even malformed requests report FROZEN while the economy
        // is frozen.
        if (EconomyHealth.frozen()) {
            return refusedSale(BookResult.FROZEN);
        }
        if (seller == null || quantity < 1 || unitPrice < 1 || requestId == null) {
            return refusedSale(BookResult.INVALID);
        }
        if (!GoodsSource.allowed(seller)) {
            return refusedSale(BookResult.CREATIVE);
        }
        EconomyStore store = EconomyStore.get(seller.level().getServer());
        // The request id is checked before the hand is read, so a repeated request is refused as
        // STALE_REQUEST even if the held stack has changed since.
        if (!store.market().rememberRequest(seller.getUUID(), requestId)) {
            return refusedSale(BookResult.STALE_REQUEST);
        }
        ItemStack held = seller.getMainHandItem();
        if (held.isEmpty() || held.getCount() < quantity) {
            return refusedSale(BookResult.NOT_HOLDING);
        }
        // This is only a copy at the sale quantity. The held stack itself shrinks later, through
        // the origin's take.
        ItemStack offered = held.copyWithCount(quantity);
        if (!MarketSavedData.tradeable(offered, seller.registryAccess())) {
            // Any failure other than the un-resellable tag is reported as OVERSIZED. Unlike the
            // other refusals, this one returns the offered copy.
            BookResult why = offered.is(MarketSavedData.UNTRADEABLE) ? BookResult.UNTRADEABLE : BookResult.OVERSIZED;
            return new HandSale(Placed.refused(why), offered);
        }
        // The lot is derived on the server from the stack itself.
        Lot lot = store.goods().lotOf(offered);
        if (lot == null) {
            return refusedSale(BookResult.NOT_HOLDING);
        }
        Placed placed = store.book().placeSell(Trading.env(store), account(seller.getUUID()), lot, unitPrice,
                OrderSource.HAND, hand(seller, held, offered), null);
        return new HandSale(placed, offered);
    }

    private static HandSale refusedSale(BookResult result) {
        return new HandSale(Placed.refused(result), ItemStack.EMPTY);
    }

    /** Sell from a vault holding. */
    public static Placed sellFromVault(MinecraftServer server, UUID seller, String item, int payload,
                                       int quantity, long unitPrice, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return Placed.refused(BookResult.FROZEN);
        }
        if (server == null || seller == null || requestId == null || unitPrice < 1 || !Lot.valid(item, quantity, payload)) {
            return Placed.refused(BookResult.INVALID);
        }
        EconomyStore store = EconomyStore.get(server);
        return sellFromVault(store, Trading.env(store), seller, item, payload, quantity, unitPrice, requestId);
    }

    public static Placed sellFromVault(EconomyStore store, TradeEnv env, UUID seller, String item, int payload,
                                       int quantity, long unitPrice, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return Placed.refused(BookResult.FROZEN);
        }
        if (store == null || env == null || seller == null || requestId == null || unitPrice < 1
                || !Lot.valid(item, quantity, payload)) {
            return Placed.refused(BookResult.INVALID);
        }
        // Malformed arguments are refused before the request id reaches rememberRequest.
        if (!store.market().rememberRequest(seller, requestId)) {
            return Placed.refused(BookResult.STALE_REQUEST);
        }
        AccountId account = account(seller);
        return store.book().placeSell(env, account, new Lot(item, quantity, payload), unitPrice, OrderSource.VAULT,
                VaultGoods.origin(store, env, account), null);
    }

    /** Fill a specific buy order straight from the seller's held stack. */
    public static Traded fillFromHand(ServerPlayer seller, UUID orderId, int quantity, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return Traded.refused(BookResult.FROZEN);
        }
        if (seller == null || orderId == null || quantity < 1 || requestId == null) {
            return Traded.refused(BookResult.INVALID);
        }
        if (!GoodsSource.allowed(seller)) {
            return Traded.refused(BookResult.CREATIVE);
        }
        EconomyStore store = EconomyStore.get(seller.level().getServer());
        if (!store.market().rememberRequest(seller.getUUID(), requestId)) {
            return Traded.refused(BookResult.STALE_REQUEST);
        }
        BuyOrder order = store.book().buy(orderId);
        if (order == null) {
            return Traded.refused(BookResult.NOT_FOUND);
        }
        ItemStack held = seller.getMainHandItem();
        // peekLot is used only to compare the item with the order's. Quantity, modifications and
        // the tag are checked separately below, in that order.
        Lot whole = held.isEmpty() ? null : store.goods().peekLot(held);
        if (whole == null || !whole.item().equals(order.item())) {
            return Traded.refused(BookResult.WRONG_ITEM);
        }
        if (held.getCount() < quantity) {
            return Traded.refused(BookResult.NOT_ENOUGH);
        }
        if (!MarketSavedData.pristine(held)) {
            return Traded.refused(BookResult.MODIFIED_ITEM);
        }
        if (held.is(MarketSavedData.UNTRADEABLE)) {
            return Traded.refused(BookResult.UNTRADEABLE);
        }
        ItemStack offered = held.copyWithCount(quantity);
        // The lot is built from the order's item and the requested quantity, not from the stack,
        // which is why the pristine check above is required.
        return store.book().sellTo(Trading.env(store), account(seller.getUUID()), orderId, Lot.of(order.item(), quantity), hand(seller, held, offered));
    }

    /** Fill a specific buy order from the vault. */
    public static Traded fillFromVault(MinecraftServer server, UUID seller, UUID orderId, int quantity, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return Traded.refused(BookResult.FROZEN);
        }
        if (server == null || seller == null || orderId == null || quantity < 1 || requestId == null) {
            return Traded.refused(BookResult.INVALID);
        }
        EconomyStore store = EconomyStore.get(server);
        if (!store.market().rememberRequest(seller, requestId)) {
            return Traded.refused(BookResult.STALE_REQUEST);
        }
        BuyOrder order = store.book().buy(orderId);
        if (order == null) {
            return Traded.refused(BookResult.NOT_FOUND);
        }
        TradeEnv env = Trading.env(store);
        AccountId account = account(seller);
        // The item and quantity are not checked against vault contents here; the vault origin
        // decides whether it holds the lot.
        return store.book().sellTo(env, account, orderId, Lot.of(order.item(), quantity), VaultGoods.origin(store, env, account));
    }

    /**
     * {@code held} and {@code offered} are captured once, at sale time. If the player moves or swaps
     * the stack, the origin no longer holds the goods rather than taking whatever now occupies the
     * slot.
     */
    private static GoodsOrigin hand(ServerPlayer seller, ItemStack held, ItemStack offered) {
        return new GoodsOrigin() {
            @Override
            public boolean holds(Lot lot) {
                // Compares object identity. If the main hand now holds a different stack, or the
                // held stack's count or components no longer match the offer, the goods count as
                // gone.
                return seller.getMainHandItem() == held && held.getCount() >= lot.count()
                        && ItemStack.isSameItemSameComponents(held, offered);
            }

            @Override
            public boolean take(Lot lot) {
                if (!holds(lot)) {
                    return false;
                }
                // Shrinks the player's actual held stack in place. A count of zero leaves the hand
                // empty.
                held.shrink(lot.count());
                return true;
            }

            @Override
            public void restore(Lot lot) {
                // Gives the lot back to the seller as a copy of the offered stack.
                VaultStacks.handBack(seller, offered.copyWithCount(lot.count()));
            }
        };
    }

    /**
     * Place a standing buy order for a player who may or may not be online. Goods for an online
     * player go to them directly when they fit; otherwise they go to the vault.
     */
    public static Placed buyOrder(MinecraftServer server, UUID buyer, ServerPlayer live, String item, int quantity, long unitPrice, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return Placed.refused(BookResult.FROZEN);
        }
        if (server == null || buyer == null || item == null || quantity < 1 || unitPrice < 1 || requestId == null) {
            return Placed.refused(BookResult.INVALID);
        }
        EconomyStore store = EconomyStore.get(server);
        return buyOrder(store, Trading.env(store), buyer, live, item, quantity, unitPrice, requestId);
    }


    public static Placed buyOrder(EconomyStore store, TradeEnv env, UUID buyer, ServerPlayer live, String item, int quantity, long unitPrice, UUID requestId) {
        if (EconomyHealth.frozen()) {
            return Placed.refused(BookResult.FROZEN);
        }
        if (store == null || env == null || buyer == null || item == null
                || quantity < 1 || unitPrice < 1
                || requestId == null) {
            return Placed.refused(BookResult.INVALID);
        }
        // An unknown item is refused before the request id is remembered.
        if (!env.items().known(item)) {
            return Placed.refused(BookResult.UNKNOWN_ITEM);
        }
        if (!store.market().rememberRequest(buyer, requestId)) {
            return Placed.refused(BookResult.STALE_REQUEST);
        }
        AccountId account = account(buyer);
        // The source is HAND whenever a live player is given, even though the receiver may still
        // send the goods to the vault.
        return store.book().placeBuy(env, account, item, quantity, unitPrice, live != null ? OrderSource.HAND : OrderSource.VAULT,
                false, receiver(store, env, account, live), null);
    }

    /** Buy from an existing order, paying no more than {@code ceiling}. */
    public static Traded buyFromOrder(EconomyStore store, UUID buyer, ServerPlayer live, UUID orderId, int quantity, long ceiling) {
        if (store == null || buyer == null) {
            return Traded.refused(BookResult.INVALID);
        }
        TradeEnv env = Trading.env(store);
        AccountId account = account(buyer);
        return store.book().buyFrom(env, account, orderId, quantity, ceiling, receiver(store, env, account, live));
    }

    /** Whether the buyer is online only decides which container receives the goods. */
    private static GoodsReceiver receiver(EconomyStore store, TradeEnv env, AccountId account, ServerPlayer live) {
        GoodsReceiver vault = VaultGoods.receiver(store, env, account);
        // With no live player, the vault is the only receiver.
        if (live == null) {
            return vault;
        }
        return new GoodsReceiver() {
            @Override
            public boolean canTake(Lot lot) {
                // The player's inventory if it fits, otherwise the vault.
                return fits(lot) || vault.canTake(lot);
            }

            @Override
            public boolean give(Lot lot) {
                // A lot that does not fit in full goes entirely to the vault; it is never split
                // between inventory and vault.
                if (!fits(lot)) {
                    return vault.give(lot);
                }
                ItemStack stack = store.goods().stackOf(lot);
                // A large fill goes in as several legal stacks, not as one oversized stack.
                int perStack = Math.max(1, stack.getMaxStackSize());
                for (int left = lot.count(); left > 0; left -= perStack) {
                    VaultStacks.giveOrDeliver(store, live, stack.copyWithCount(Math.min(perStack, left)));
                }
                // The book reads true as "went to the vault"; this lot went to the inventory.
                return false;
            }

            private boolean fits(Lot lot) {
                ItemStack stack = store.goods().stackOf(lot);
                // An empty stack for the lot, or a dead or disconnected player, means the
                // inventory is not used.
                return !stack.isEmpty() && live.isAlive() && !live.hasDisconnected() && VaultStacks.fits(live, stack);
            }
        };
    }

    /** Cancel an order on behalf of {@code actor}. */
    public static CancelResult cancel(MinecraftServer server, UUID actor, UUID orderId) {
        if (EconomyHealth.frozen()) {
            return CancelResult.FROZEN;
        }
        if (server == null || actor == null || orderId == null) {
            // Null arguments are reported as NOT_FOUND.
            return CancelResult.NOT_FOUND;
        }
        EconomyStore store = EconomyStore.get(server);
        return cancel(store, Trading.env(store), actor, orderId);
    }

    public static CancelResult cancel(EconomyStore store, TradeEnv env, UUID actor, UUID orderId) {
        if (EconomyHealth.frozen()) {
            return CancelResult.FROZEN;
        }
        if (store == null || env == null || actor == null || orderId == null) {
            return CancelResult.NOT_FOUND;
        }
        return store.book().cancel(env, orderId, account(actor));
    }
}
