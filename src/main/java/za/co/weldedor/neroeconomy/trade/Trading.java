package za.co.weldedor.neroeconomy.trade;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.MarketListingView;
import za.co.weldedor.neroeconomy.api.PricingEngine;
import za.co.weldedor.neroeconomy.direct.DirectTrades;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.rules.RuleBinder;
import za.co.weldedor.nerolandcore.link.LinkAlert;

/**
 * Where trading meets the rest of the server: the production collaborators,
 * the periodic passes, and how a player is erased from trading.
 */
public final class Trading {

    private Trading() {
    }

    /** The production environment for the server's store. */
    public static TradeEnv env(MinecraftServer server) {
        // A new environment is built on every call, so config is read afresh each time.
        return env(EconomyStore.get(server));
    }

    /** Like {@link #env(MinecraftServer)}, for a caller already holding the store. */
    public static TradeEnv env(EconomyStore store) {
        // systemDelivery and ruleBinder are read from the volatile fields at this moment, and are
        // null until their setters run.
        return new TradeEnv(
                TradeSettings.fromConfig(),
                store.goods().limits(),
                PRICING,
                CATALOG,
                ALERTS,
                systemDelivery,
                ruleBinder);
    }

    /**
     * Only environments built after this call see the new binder.
     */
    public static void ruleBinder(RuleBinder binder) {
        Trading.ruleBinder = binder;
    }

    public static void systemDelivery(SystemDelivery delivery) {
        Trading.systemDelivery = delivery;
    }

    /**
     * These are volatile, so a value set on one thread is seen by env on another.
     */
    private static volatile SystemDelivery systemDelivery;
    private static volatile RuleBinder ruleBinder;

    /**
     * A listing as {@link PricingEngine} sees it. Non-player buyers, unparsable
     * items and prices below one keep the base price.
     */
    private record PricedOrder(UUID listingId, Identifier itemId, Set<Identifier> tags, long baseUnitPrice, int availableQuantity)
            implements MarketListingView {}

    /**
     * Non-player buyers, ids that do not parse and bases below one keep the base price. Every
     * other case is quoted by PricingEngine for that player.
     */
    private static final BuyerPricing PRICING = (buyer, listing, item, base, available) -> {
        UUID player = Accounts.player(buyer);
        Identifier itemId = Identifier.tryParse(item);
        if (player == null || itemId == null || base < 1) {
            return base;
        }
        return PricingEngine.quote(new PricedOrder(listing, itemId, tags(itemId), base, available), player)
                .unitPrice();
    };

    /** The item's tag ids read from the registry; empty when the lookup fails. */
    private static Set<Identifier> tags(Identifier itemId) {
        // Any RuntimeException from the registry lookup turns into an empty tag set.
        try {
            return BuiltInRegistries.ITEM.get(itemId).map(holder -> holder.tags()
                    .map(TagKey::location)
                    .collect(Collectors.toUnmodifiableSet())).orElse(Set.of());
        } catch (RuntimeException unbound) {
            return Set.of();
        }
    }

    /**
     * The item catalog backed by the item registry. Knowing an item and being
     * allowed to trade it are different answers: an untradeable item is known
     * but not tradeable.
     */
    private static final ItemCatalog CATALOG = new ItemCatalog() {
        @Override
        public boolean known(String itemId) {
            Identifier id = itemId == null ? null : Identifier.tryParse(itemId);
            // AIR is excluded explicitly, so it never counts as a known item.
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            return item != null && item != Items.AIR;
        }

        @Override
        public boolean tradeable(String itemId) {
            // Identifier.parse runs only after known has already parsed the id, because &&
            // short-circuits.
            return known(itemId) && !MarketSavedData.untradeable(Identifier.parse(itemId));
        }

        @Override
        public Set<String> tagsOf(String itemId) {
            Identifier id = itemId == null ? null : Identifier.tryParse(itemId);
            if (id == null) {
                return Set.of();
            }
            try {
                return BuiltInRegistries.ITEM.get(id).map(holder -> holder.tags()
                                .map(tag -> tag.location().toString())
                                .collect(Collectors.toUnmodifiableSet()))
                        .orElse(Set.of());
            } catch (RuntimeException unbound) {
                return Set.of();
            }
        }

        @Override
        public boolean tagKnown(String tagId) {
            Identifier tag = tagId == null ? null : Identifier.tryParse(tagId);
            // An item tag counts as known only if it exists and holds at least one item, so an
            // empty tag is unknown.
            return tag != null
                    && BuiltInRegistries.ITEM
                            .get(TagKey.create(Registries.ITEM, tag))
                            .map(named -> named.size() > 0)
                            .orElse(false);
        }

        @Override
        public boolean inTag(String itemId, String tagId) {
            Identifier item = itemId == null ? null : Identifier.tryParse(itemId);
            Identifier tag = tagId == null ? null : Identifier.tryParse(tagId);
            if (item == null || tag == null) {
                return false;
            }
            Holder<Item> holder = BuiltInRegistries.ITEM.get(item).orElse(null);
            // Membership is checked on the holder directly rather than through tagsOf.
            return holder != null && holder.is(TagKey.create(Registries.ITEM, tag));
        }
    };

    /**
     * Raises alerts for player accounts through {@link EconomyAlerts}. A failure
     * is logged at debug level and otherwise ignored.
     */
    private static final AlertSink ALERTS = (account, kind) -> {
        var player = Accounts.player(account);
        var server = NeroEconomyCommon.CURRENCY_PROVIDER.serverOrNull();
        // Alerts for non-player accounts, or when no server is available, are dropped silently.
        if (player == null || server == null) {
            return;
        }
        try {
            EconomyAlerts.raise(server, player, kind, LinkAlert.Severity.INFO);
        } catch (RuntimeException | LinkageError failure) {
            NeroEconomyCommon.LOGGER.debug(
                    "[NeroEconomy] An alert could not be raised ({}).", failure.getClass().getName());
        }
    };

    /** Lapse order and offer deadlines against {@code now}. */
    public static void expire(MinecraftServer server, long now) {
        // While the economy is frozen, no deadline lapses.
        if (server == null || EconomyHealth.frozen()) {
            return;
        }
        var store = EconomyStore.get(server);
        var env = env(store);
        // The order book lapses before the offer book, using the same environment and the same
        // now.
        store.book().expire(env, now);
        store.offers().expire(env, now);
    }

    /** Evaluate queued rules; a no-op when nothing is queued. */
    public static void tick(MinecraftServer server) {
        if (server == null || EconomyHealth.frozen()) {
            return;
        }
        var store = EconomyStore.get(server);
        // This returns before an environment is built when nothing is queued.
        if (!store.rules().hasWork()) {
            return;
        }
        // The real server tick count is passed here. The simulation pipeline passes negative
        // values instead.
        store.rules().evaluatePending(env(store), server.getTickCount());
    }

    /**
     * Remove every trading reference to a deleted player: direct trades, orders,
     * offers, rules and auto-traders.
     */
    public static void eraseFor(MinecraftServer server, UUID player) {
        if (server == null || player == null) {
            return;
        }
        var store = EconomyStore.get(server);
        // Direct trades are erased first, then each store section forgets the player. The offers
        // section needs the environment to do so.
        DirectTrades.eraseFor(server, player);
        store.book().forgetPlayer(player);
        store.offers().forgetPlayer(env(store), player);
        store.rules().forgetPlayer(player);
        store.autoTraders().forgetPlayer(player);
        // The sweep runs once, after every section has dropped the player's entries, and
        // afterErasure comes last.
        store.goods().sweep();
        EconomyStore.afterErasure(server, player);
    }
}
