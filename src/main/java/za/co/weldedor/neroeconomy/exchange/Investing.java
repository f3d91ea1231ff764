/*
 * Static entry points for real and practice exchange work: trade and bond methods first pass an
 * admission check, then fetch the reconciled stored exchange section and hand off to its desk or
 * its practice book with a freshly built ExchangeEnv. Calls that change holdings go through admit,
 * which also consumes the caller's request token, while quotes go through readable, which does
 * not. Two static limiters and one alert sink are shared by every env built here, so their state
 * outlives any single call; eraseFor and clear are the only places that empty the limiters.
 */
package za.co.weldedor.neroeconomy.exchange;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.sibling.EconomyChannels;
import za.co.weldedor.neroeconomy.sibling.MilestoneSection;
import za.co.weldedor.neroeconomy.simulation.SimContext;
import za.co.weldedor.neroeconomy.simulation.Simulation;
import za.co.weldedor.neroeconomy.trade.Accounts;
import za.co.weldedor.neroeconomy.trade.AlertSink;
import za.co.weldedor.nerolandcore.link.LinkAlert;

/** The small runtime authority complete investing and practice workflows cross before work begins. */
public final class Investing {

    /**
     * Real and practice trading get separate limiter instances, passed as distinct arguments to
     * every ExchangeEnv; being static, both live for the whole process until clear or eraseFor
     * empties them.
     */
    private static final ActionLimiter LIMITER = new ActionLimiter();
    private static final ActionLimiter PRACTICE_LIMITER = new ActionLimiter();
    /**
     * Maps the account to a player; a non-player account (null UUID) or no running server drops
     * the alert silently, and any runtime or linkage failure is only logged at debug level.
     */
    private static final AlertSink ALERTS = (account, kind) -> {
        UUID player = Accounts.player(account);
        MinecraftServer server = NeroEconomyCommon.CURRENCY_PROVIDER.serverOrNull();
        if (player == null || server == null) {
            return;
        }
        try {
            EconomyAlerts.raise(server, player, kind, LinkAlert.Severity.INFO);
        } catch (RuntimeException | LinkageError failure) {
            // Informational delivery is best-effort and must never alter the settled outcome.
            NeroEconomyCommon.LOGGER.debug("[NeroEconomy] An alert could not be raised ({}).",
                    failure.getClass().getName());
        }
    };

    private Investing() {
    }

    /**
     * Built anew on every call, so TradingTerms is re-read from config each time; a null server
     * gets the UNAVAILABLE registry instead of server stock data, while the shared limiters and
     * sink are always the same.
     */
    public static ExchangeEnv env(MinecraftServer server) {
        return new ExchangeEnv(TradingTerms.fromConfig(),
                server == null ? StockRegistry.UNAVAILABLE : StockData.forServer(server), ALERTS,
                LIMITER, PRACTICE_LIMITER);
    }

    public static ExchangeEnv env(SimContext ctx) {
        return env(ctx.server());
    }

    private static AccountId account(UUID player) {
        return new PlayerAccountId(player);
    }

    private static ExchangeSection section(MinecraftServer server) {
        ExchangeSection section = EconomyStore.get(server).exchange();
        // Reconciled as ExchangeApi.section does, so the stock listings exist before any trade. While
        // trading is disabled the stored section is used as it is.
        if (TradingTerms.fromConfig().enabled() && !EconomyHealth.frozen()) {
            section.reconcile(StockData.forServer(server));
        }
        return section;
    }

    /**
     * Order matters: the freeze is checked first, so a frozen economy reports FROZEN even for a
     * request with null arguments. A false result from rememberRequest refuses the action as
     * STALE_REQUEST, so the same token cannot drive a second trade.
     */
    private static TradeResult admit(MinecraftServer server, UUID player, UUID token) {
        if (EconomyHealth.frozen()) {
            return TradeResult.FROZEN;
        }
        if (server == null || player == null || token == null) {
            return TradeResult.INVALID;
        }
        return EconomyStore.get(server).market().rememberRequest(player, token)
                ? TradeResult.OK : TradeResult.STALE_REQUEST;
    }

    /**
     * Same freeze and null checks as admit but no token is recorded, so quotes can be asked
     * repeatedly without spending a request.
     */
    private static TradeResult readable(MinecraftServer server, UUID player) {
        if (EconomyHealth.frozen()) {
            return TradeResult.FROZEN;
        }
        return server == null || player == null ? TradeResult.INVALID : TradeResult.OK;
    }

    /**
     * Example: "index", "minecraft:index" and "neroeconomy:index" all give IndexState.ID; an id
     * stored in the section returns as typed (after trim); "minecraft:diamond" and "diamond" both
     * search for the path "diamond"; "other:diamond" not stored gives null, since a foreign
     * namespace is never matched loosely.
     */
    public static String resolve(MinecraftServer server, String input) {
        if (server == null || input == null || input.isBlank()) {
            return null;
        }
        String text = input.trim();
        if (text.equals("index") || text.equals("minecraft:index") || text.equals("neroeconomy:index")) {
            return IndexState.ID;
        }
        ExchangeSection section = section(server);
        if (section.state(text) != null) {
            return text;
        }
        String path = text.startsWith("minecraft:") ? text.substring("minecraft:".length())
                : (!text.contains(":") ? text : null);
        if (path == null) {
            return null;
        }
        String match = null;
        // Matches any non-index product whose id ends in ":" plus the path; a second match, such
        // as "a:diamond" after "b:diamond", makes the name ambiguous and returns null.
        for (ExchangeViews.Product product : ExchangeViews.products(section, env(server))) {
            if (!product.index() && product.id().endsWith(":" + path)) {
                if (match != null) {
                    return null;
                }
                match = product.id();
            }
        }
        return match;
    }

    /**
     * A frozen economy or missing server yields an empty list rather than a refusal status.
     */
    public static List<ExchangeViews.Product> products(MinecraftServer server) {
        if (server == null || EconomyHealth.frozen()) {
            return List.of();
        }
        ExchangeEnv env = env(server);
        return ExchangeViews.products(section(server), env);
    }

    public static List<ExchangeViews.BondOffer> bondOffers() {
        return ExchangeViews.bonds(TradingTerms.fromConfig());
    }

    /**
     * Views skip admission entirely and are stamped with the currency provider's clock.
     */
    public static ExchangeViews.PortfolioView portfolio(MinecraftServer server, UUID player) {
        ExchangeEnv env = env(server);
        return ExchangeViews.portfolio(section(server), env, account(player),
                NeroEconomyCommon.CURRENCY_PROVIDER.now());
    }

    public static ExchangeViews.PortfolioView practicePortfolio(MinecraftServer server, UUID player) {
        ExchangeEnv env = env(server);
        return ExchangeViews.practice(section(server), env, account(player),
                NeroEconomyCommon.CURRENCY_PROVIDER.now());
    }

    /** The outlook for a stake in a product on the boards, or {@code null} when no such line exists.
     *  The index id asks the index's outlook, not an ordinary stock's. */
    public static WeekOutlook.Outcome outlook(MinecraftServer server, String product, long stake) {
        if (server == null || product == null) {
            return null;
        }
        ExchangeEnv env = env(server);
        ExchangeSettings settings = ExchangeSettings.fromConfig();
        long stepMillis = Simulation.settings().stepMillis();
        // The index is not a registry row — its outlook stands for the mean of them.
        if (IndexState.ID.equals(product)) {
            // The index outlook takes every registry stock, not one definition.
            return WeekOutlook.index(env.registry().stocks(), settings, env.terms(), stepMillis, stake);
        }
        StockDefinition stock = env.registry().get(product);
        // An id missing from the registry yields null, the same as a null product.
        return stock == null ? null : WeekOutlook.stock(stock, settings, env.terms(), stepMillis, stake);
    }

    /** The end-to-end return of a bond line for a stake, or {@code null} when no term is given. */
    public static WeekOutlook.Outcome bondOutlook(BondTerm term, long stake) {
        return term == null ? null : WeekOutlook.bond(term, TradingTerms.fromConfig(), stake);
    }

    public static TradeQuote quoteBuy(MinecraftServer server, UUID player, String product, long units) {
        TradeResult admission = readable(server, player);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.BUY, product, units);
        }
        return section(server).desk().quoteBuy(env(server), account(player), product, units);
    }

    /**
     * A refused credit-based quote reports zero units, because the unit count is only worked out
     * by the desk from the credits.
     */
    public static TradeQuote quoteBuyForCredits(MinecraftServer server, UUID player, String product, long credits) {
        TradeResult admission = readable(server, player);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.BUY, product, 0L);
        }
        return section(server).desk().quoteBuyForCredits(env(server), account(player), product, credits);
    }

    public static TradeQuote buy(MinecraftServer server, UUID player, String product, long units, long maxSpend,
                                 UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.BUY, product, units);
        }
        TradeQuote quote = section(server).desk().buy(env(server), account(player), product, units, maxSpend);
        // The first-investment milestone is requested only after a successful buy; a refused or
        // failed quote earns nothing.
        if (quote.ok()) {
            EconomyChannels.earn(server, player, MilestoneSection.Milestone.FIRST_INVESTMENT);
        }
        return quote;
    }

    public static TradeQuote buyForCredits(MinecraftServer server, UUID player, String product, long credits, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.BUY, product, 0L);
        }
        TradeQuote quote = section(server).desk().buyForCredits(env(server), account(player), product, credits);
        if (quote.ok()) {
            EconomyChannels.earn(server, player, MilestoneSection.Milestone.FIRST_INVESTMENT);
        }
        return quote;
    }

    public static TradeQuote quoteSell(MinecraftServer server, UUID player, String product, long units) {
        TradeResult admission = readable(server, player);
        if (!admission.ok()) {
            // A request of Long.MAX_VALUE units is reported as zero in the refused quote rather
            // than echoed back.
            return TradeQuote.refused(admission, TradeSide.SELL, product, units == Long.MAX_VALUE ? 0L : units);
        }
        return section(server).desk().quoteSell(env(server), account(player), product, units);
    }

    public static TradeQuote sell(MinecraftServer server, UUID player, String product, long units,
                                  long acceptReducedGain, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.SELL, product, units == Long.MAX_VALUE ? 0L : units);
        }
        // Selling forwards acceptReducedGain to the desk and requests no milestone.
        return section(server).desk().sell(env(server), account(player), product, units, acceptReducedGain);
    }

    public static BondOutcome buyBond(MinecraftServer server, UUID player, BondTerm term, long credits, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return BondOutcome.refused(admission);
        }
        // Unlike the stock calls, the bond purchase also passes the request token on to the desk.
        BondOutcome outcome = section(server).desk().buyBond(env(server), account(player), term, credits, token);
        if (outcome.ok()) {
            EconomyChannels.earn(server, player, MilestoneSection.Milestone.FIRST_BOND);
        }
        return outcome;
    }

    public static BondOutcome redeemBond(MinecraftServer server, UUID player, UUID bond, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return BondOutcome.refused(admission);
        }
        // Redemption earns no milestone, only buying a bond does.
        return section(server).desk().redeemBond(env(server), account(player), bond);
    }

    /**
     * Each practice method mirrors its real counterpart with the same admission checks but runs
     * against section.practice() and never requests a milestone.
     */
    public static TradeQuote practiceQuoteBuy(MinecraftServer server, UUID player, String product, long units) {
        TradeResult admission = readable(server, player);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.BUY, product, units);
        }
        return section(server).practice().quoteBuy(env(server), account(player), product, units);
    }

    public static TradeQuote practiceQuoteBuyForCredits(MinecraftServer server, UUID player, String product, long credits) {
        TradeResult admission = readable(server, player);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.BUY, product, 0L);
        }
        return section(server).practice().quoteBuyForCredits(env(server), account(player), product, credits);
    }

    public static TradeQuote practiceBuy(MinecraftServer server, UUID player, String product, long units, long maxSpend, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.BUY, product, units);
        }
        return section(server).practice().buy(env(server), account(player), product, units, maxSpend);
    }

    public static TradeQuote practiceBuyForCredits(MinecraftServer server, UUID player, String product, long credits, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.BUY, product, 0L);
        }
        return section(server).practice().buyForCredits(env(server), account(player), product, credits);
    }

    public static TradeQuote practiceQuoteSell(MinecraftServer server, UUID player, String product, long units) {
        TradeResult admission = readable(server, player);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.SELL, product, units == Long.MAX_VALUE ? 0L : units);
        }
        return section(server).practice().quoteSell(env(server), account(player), product, units);
    }

    /**
     * Practice selling takes no acceptReducedGain argument, unlike the real sell.
     */
    public static TradeQuote practiceSell(MinecraftServer server, UUID player, String product, long units, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return TradeQuote.refused(admission, TradeSide.SELL, product, units == Long.MAX_VALUE ? 0L : units);
        }
        return section(server).practice().sell(env(server), account(player), product, units);
    }

    public static BondOutcome practiceBuyBond(MinecraftServer server, UUID player, BondTerm term, long credits, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return BondOutcome.refused(admission);
        }
        return section(server).practice().buyBond(env(server), account(player), term, credits, token);
    }

    public static BondOutcome practiceRedeemBond(MinecraftServer server, UUID player, UUID bond, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            return BondOutcome.refused(admission);
        }
        return section(server).practice().redeemBond(env(server), account(player), bond);
    }

    public static TradeResult practiceReset(MinecraftServer server, UUID player, UUID token) {
        TradeResult admission = admit(server, player, token);
        if (!admission.ok()) {
            // A refused reset returns the admission result itself, since there is no quote to wrap
            // it in.
            return admission;
        }
        return section(server).practice().reset(env(server), account(player));
    }

    /**
     * The stored exchange data for the player is dropped first, then the account's entries in both
     * limiters, and only then afterErasure runs.
     */
    public static void eraseFor(MinecraftServer server, UUID player) {
        if (server == null || player == null) {
            return;
        }
        EconomyStore.get(server).exchange().forgetPlayer(player);
        LIMITER.forget(account(player));
        PRACTICE_LIMITER.forget(account(player));
        EconomyStore.afterErasure(server, player);
    }

    /**
     * Empties both limiters only; stored exchange data is left as it is.
     */
    public static void clear() {
        LIMITER.clear();
        PRACTICE_LIMITER.clear();
    }
}
