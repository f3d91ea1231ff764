/*
 * Holds the numbers trading draws on as one immutable record. fromConfig builds it from the
 * operator's current config and the vault sizes, and each with method returns a new record that
 * changes one group of fields and copies the rest. The offers-in cap and the rule evaluations per
 * tick come from this record's own constants, not from config.
 */
package za.co.weldedor.neroeconomy.trade;

import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.vault.VaultStacks;

/**
 * The numbers trading draws on, read from {@link EconomyConfig} and
 * {@link VaultStacks}, including the rule limits: the rule count per player,
 * the daily value cap and the evaluations per tick.
 */
public record TradeSettings(
        double marketFeePercent,
        long listingFee,
        int maxSellOrders,
        int maxBuyOrders,
        long orderDurationMillis,
        int vaultCap,
        int vaultTradeCap,
        int vaultHardBound,
        double tradeTaxPercent,
        long offerDurationMillis,
        int maxOffersOut,
        int maxOffersIn,
        int maxRules,
        long ruleDailyValueCap,
        int ruleEvaluationsPerTick) {

    /** Offers waiting on one player at a time. */
    public static final int MAX_OFFERS_IN = 64;

    /** The most offers one player may hold against another. */
    public static final int MAX_OFFERS_PER_RECIPIENT = 4;

    /** Rules evaluated per tick. */
    public static final int RULE_EVALUATIONS_PER_TICK = 64;

    /**
     * Converts configured hours to milliseconds; because the constant is a long, the product is
     * computed in long arithmetic, so 48 hours gives 172,800,000 ms.
     */
    private static final long MILLIS_PER_HOUR = 3_600_000L;

    /** The settings as the server operator currently has them. */
    public static TradeSettings fromConfig() {
        // Config is read on each call, so a changed setting shows up in the next settings built.
        // Arguments are positional and must follow the component order. The listing and buy-offer
        // caps feed maxSellOrders and maxBuyOrders, and the per-player offer cap feeds
        // maxOffersOut.
        return new TradeSettings(
                EconomyConfig.MARKET_FEE_PERCENT.get(),
                EconomyConfig.LISTING_FEE.get(),
                EconomyConfig.MAX_LISTINGS_PER_PLAYER.get(),
                EconomyConfig.MAX_BUY_OFFERS_PER_PLAYER.get(),
                EconomyConfig.DEFAULT_LISTING_DURATION_HOURS.get() * MILLIS_PER_HOUR,
                VaultStacks.cap(),
                VaultStacks.tradeCap(),
                VaultStacks.hardBound(),
                EconomyConfig.TRADE_TAX_PERCENT.get(),
                EconomyConfig.OFFER_DURATION_HOURS.get() * MILLIS_PER_HOUR,
                EconomyConfig.MAX_OFFERS_PER_PLAYER.get(),
                MAX_OFFERS_IN,
                EconomyConfig.MAX_RULES_PER_PLAYER.get(),
                EconomyConfig.RULE_DAILY_VALUE_CAP.get(),
                RULE_EVALUATIONS_PER_TICK);
    }

    /** A copy with the fee schedule replaced. */
    public TradeSettings withFees(double marketFeePercent, long listingFee, double tradeTaxPercent) {
        // The three parameters shadow the record components of the same names, so the unqualified
        // names here take the new fees while every other field is copied from this record.
        return new TradeSettings(
                marketFeePercent,
                listingFee,
                maxSellOrders,
                maxBuyOrders,
                orderDurationMillis,
                vaultCap,
                vaultTradeCap,
                vaultHardBound,
                tradeTaxPercent,
                offerDurationMillis,
                maxOffersOut,
                maxOffersIn,
                maxRules,
                ruleDailyValueCap,
                ruleEvaluationsPerTick);
    }

    /** A copy with the per-player order caps replaced. */
    public TradeSettings withOrderCaps(int maxSellOrders, int maxBuyOrders) {
        // Only maxSellOrders and maxBuyOrders are replaced, through the shadowing parameters;
        // durations, fees, vault sizes and rule caps carry over unchanged.
        return new TradeSettings(
                marketFeePercent,
                listingFee,
                maxSellOrders,
                maxBuyOrders,
                orderDurationMillis,
                vaultCap,
                vaultTradeCap,
                vaultHardBound,
                tradeTaxPercent,
                offerDurationMillis,
                maxOffersOut,
                maxOffersIn,
                maxRules,
                ruleDailyValueCap,
                ruleEvaluationsPerTick);
    }

    /** A copy with the vault sizes replaced. */
    public TradeSettings withVault(int vaultCap, int vaultTradeCap, int vaultHardBound) {
        // The three vault sizes come from the parameters and are passed through as given, with no
        // ordering check among them.
        return new TradeSettings(
                marketFeePercent,
                listingFee,
                maxSellOrders,
                maxBuyOrders,
                orderDurationMillis,
                vaultCap,
                vaultTradeCap,
                vaultHardBound,
                tradeTaxPercent,
                offerDurationMillis,
                maxOffersOut,
                maxOffersIn,
                maxRules,
                ruleDailyValueCap,
                ruleEvaluationsPerTick);
    }

    /** A copy with the per-player offer caps replaced. */
    public TradeSettings withOfferCaps(int maxOffersOut, int maxOffersIn) {
        // maxOffersOut and maxOffersIn come from the parameters; the offer duration is copied, so
        // only the counts change.
        return new TradeSettings(
                marketFeePercent,
                listingFee,
                maxSellOrders,
                maxBuyOrders,
                orderDurationMillis,
                vaultCap,
                vaultTradeCap,
                vaultHardBound,
                tradeTaxPercent,
                offerDurationMillis,
                maxOffersOut,
                maxOffersIn,
                maxRules,
                ruleDailyValueCap,
                ruleEvaluationsPerTick);
    }

    /** A copy with the rule-engine caps replaced. */
    public TradeSettings withRules(int maxRules, long ruleDailyValueCap, int ruleEvaluationsPerTick) {
        // The three rule-engine values come from the parameters; every other field is copied, so a
        // call such as withRules(10, 5000, 32) leaves fees, order caps and vault sizes as they
        // were.
        return new TradeSettings(
                marketFeePercent,
                listingFee,
                maxSellOrders,
                maxBuyOrders,
                orderDurationMillis,
                vaultCap,
                vaultTradeCap,
                vaultHardBound,
                tradeTaxPercent,
                offerDurationMillis,
                maxOffersOut,
                maxOffersIn,
                maxRules,
                ruleDailyValueCap,
                ruleEvaluationsPerTick);
    }
}
