package za.co.weldedor.neroeconomy.trade;

import za.co.weldedor.neroeconomy.goods.StackLimit;
import za.co.weldedor.neroeconomy.rules.RuleBinder;

/**
 * Everything a trade operation needs from outside the ledger, bundled into one
 * collaborator. Missing pricing, catalog and alerts fall back to their no-op
 * forms; {@link Trading#env} produces the production one.
 */
public record TradeEnv(TradeSettings settings, StackLimit limit, BuyerPricing pricing, ItemCatalog items,
                       AlertSink alerts, SystemDelivery systemDelivery, RuleBinder ruleBinder) {

    /**
     * Only settings and limit are required. systemDelivery and ruleBinder may stay null.
     */
    public TradeEnv {
        if (settings == null || limit == null) {
            throw new IllegalArgumentException("trade environment");
        }
        if (pricing == null) {
            // Every canonical construction passes through here, so with(null) also restores this
            // default.
            pricing = BuyerPricing.NONE;
        }
        if (items == null) {
            items = ItemCatalog.OPEN;
        }
        if (alerts == null) {
            alerts = AlertSink.NONE;
        }
    }

    /** An environment without a rules binder. */
    public TradeEnv(
            TradeSettings settings,
            StackLimit limit,
            BuyerPricing pricing,
            ItemCatalog items,
            AlertSink alerts,
            SystemDelivery systemDelivery) {
        // The rules binder is left null.
        this(settings, limit, pricing, items, alerts, systemDelivery, null);
    }

    /**
     * Each copy goes through the canonical constructor, so nulls are checked and replaced again.
     */
    public TradeEnv with(TradeSettings next) {
        return new TradeEnv(next, limit, pricing, items, alerts, systemDelivery, ruleBinder);
    }

    public TradeEnv with(BuyerPricing next) {
        return new TradeEnv(settings, limit, next, items, alerts, systemDelivery, ruleBinder);
    }

    /**
     * Passing null falls back to ItemCatalog.OPEN.
     */
    public TradeEnv withItems(ItemCatalog next) {
        return new TradeEnv(settings, limit, pricing, next, alerts, systemDelivery, ruleBinder);
    }

    public TradeEnv withBinder(RuleBinder next) {
        return new TradeEnv(settings, limit, pricing, items, alerts, systemDelivery, next);
    }
}
