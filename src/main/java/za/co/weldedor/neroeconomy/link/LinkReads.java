/*
 * Builds the read-only LinkViews records served for a player: dashboard summary, orders, vault,
 * one item's order book, stocks, portfolio, offers, jobs and auctions. Each builder fetches
 * EconomyStore or ObligationSavedData for the server and walks the relevant collections. It turns
 * each entry into a row whose display name comes from the item registry or LinkText, and stamps
 * the view with wallNow(). Deadlines on the game clock become remaining milliseconds clamped at
 * zero, and several lists stop at a fixed cap such as LinkViews.MAX_ROWS. Investing portfolio
 * reads are skipped while EconomyHealth reports the economy frozen.
 */
package za.co.weldedor.neroeconomy.link;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.ExchangeApi;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.book.BuyOrder;
import za.co.weldedor.neroeconomy.book.SellOrder;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.exchange.ExchangeViews;
import za.co.weldedor.neroeconomy.exchange.Investing;
import za.co.weldedor.neroeconomy.exchange.TradingTerms;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.market.ListingSource;
import za.co.weldedor.neroeconomy.market.MarketListing;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.obligation.AuctionRecord;
import za.co.weldedor.neroeconomy.obligation.EconomyJob;
import za.co.weldedor.neroeconomy.obligation.HouseAuction;
import za.co.weldedor.neroeconomy.obligation.JobTargets;
import za.co.weldedor.neroeconomy.obligation.JobType;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.offers.Offer;
import za.co.weldedor.neroeconomy.offers.OfferStacks;
import za.co.weldedor.neroeconomy.rules.TradeRule;
import za.co.weldedor.neroeconomy.vault.VaultStacks;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class LinkReads {
    private LinkReads() {}

    /**
     * Wraps a player UUID as the account id that the order book, rule and offer stores are keyed
     * by.
     */
    private static AccountId account(UUID player) { return new PlayerAccountId(player); }

    /**
     * Current time on the currency provider's clock; every expiry and remaining-time subtraction
     * in this class uses this clock, not wall time.
     */
    static long now() { return NeroEconomyCommon.CURRENCY_PROVIDER.now(); }

    /**
     * Converts now() to wall-clock milliseconds; every view is stamped with this value as its
     * as-of time.
     */
    static long wallNow() { return NeroEconomyCommon.CURRENCY_PROVIDER.toWallMillis(now()); }

    /**
     * The spending day is derived from now(), so spentToday resets whenever economyDay moves to a
     * new value, while the enabled flag and limit are read fresh from config on each call.
     */
    static LinkViews.Remote remote(EconomyStore store, UUID player) {
        long day = EconomySavedData.economyDay(now());
        return new LinkViews.Remote(EconomyConfig.REMOTE_TRADE_ENABLED.get(),
                store.remoteSpend().spentToday(player, day),
                EconomyConfig.REMOTE_DAILY_SPEND_LIMIT.get());
    }

    /**
     * A null or empty stack reads "" before any name lookup is attempted.
     */
    static String itemName(ItemStack stack) {
        try {
            return stack == null || stack.isEmpty() ? "" : stack.getItemName().getString();
        }
        // The name is display-only, so a stack whose name cannot be resolved reads "".
        catch (RuntimeException unresolved) { return ""; }
    }

    // Name by item id; an unparsable or unregistered id reads "".
    static String itemName(String itemId) {
        // Identifier.tryParse returns null instead of throwing, so a null id and a malformed id
        // both end in the "" branch below.
        Identifier id = itemId == null ? null : Identifier.tryParse(itemId);
        if (id == null) return "";
        // A one-item stack is built for the found item so the name comes from the stack overload
        // and shares its fallback to "".
        return BuiltInRegistries.ITEM.getOptional(id)
                .map(item -> itemName(new ItemStack(item)))
                .orElse("");
    }

    /**
     * A pristine lot is named from its item id alone; a modified lot is first rebuilt as a
     * single-item stack through the goods store so its name is read from that stack, and the view
     * is flagged modified.
     */
    static LinkViews.Goods goods(EconomyStore store, Lot lot) {
        String name = lot.pristine()
                ? itemName(lot.item())
                : itemName(store.goods().stackOf(lot.withCount(1)));
        return new LinkViews.Goods(lot.item(), name, lot.count(), !lot.pristine());
    }

    /**
     * Prefers LinkText's text for the key; when the key is unknown it falls back to displayName
     * with an empty resolved name and the raw id.
     */
    static String named(String key, String id) {
        return LinkText.has(key) ? LinkText.get(key) : LinkPayloads.displayName("", id);
    }

    /**
     * Collects the dashboard counts: balance in CREDITS, pending credit claims, vault use against
     * its cap, sell, buy, rule and offer counts, portfolio totals, remote-trade limits and the
     * market-open and frozen flags.
     */
    static LinkViews.Summary summary(MinecraftServer server, UUID player) {
        EconomyStore store = EconomyStore.get(server);
        AccountId account = account(player);
        long portfolioValue = 0;
        long portfolioCost = 0;
        int bondCount = 0;
        // While the economy is frozen the portfolio is not read; its three fields stay 0.
        if (!EconomyHealth.frozen()) {
            ExchangeViews.PortfolioView real = Investing.portfolio(server, player);
            portfolioValue = real.value();
            portfolioCost = real.cost();
            bondCount = real.bonds().size();
        }
        // Arguments are positional and must follow the component order of LinkViews.Summary.
        return new LinkViews.Summary(NeroEconomyCommon.CREDITS.id().toString(),
                CurrencyApi.getBalance(player, NeroEconomyCommon.CREDITS),
                store.market().creditClaimTotal(player),
                store.vault().stackCount(player), VaultStacks.cap(),
                store.book().sellsOf(account).size(),
                store.book().buysOf(account).size(),
                store.rules().count(account),
                EconomyConfig.MAX_RULES_PER_PLAYER.get(),
                store.offers().receivedBy(account).size(),
                store.offers().sentBy(account).size(),
                portfolioValue, portfolioCost, bondCount,
                remote(store, player), !store.marketClosed(), EconomyHealth.frozen(), wallNow());
    }

    /**
     * Builds four lists, each capped at MAX_ROWS on its own, together with the rule limit, today's
     * rule trade value against its daily cap and the paused-all flag.
     */
    static LinkViews.Orders orders(MinecraftServer server, UUID player) {
        EconomyStore store = EconomyStore.get(server);
        AccountId account = account(player);
        // Read once, so every row's remaining time is measured from the same instant.
        long now = now();
        List<LinkViews.SellOrderRow> sells = new ArrayList<>();
        for (SellOrder order : store.book().sellsOf(account)) {
            // The size check runs before each add, so a list never holds more than MAX_ROWS rows.
            if (sells.size() >= LinkViews.MAX_ROWS) break;
            sells.add(new LinkViews.SellOrderRow(order.id().toString(), goods(store, order.lot()),
                    order.unitPrice(), millis(order.expiresAt() - now)));
        }
        List<LinkViews.BuyOrderRow> buys = new ArrayList<>();
        for (BuyOrder order : store.book().buysOf(account)) {
            if (buys.size() >= LinkViews.MAX_ROWS) break;
            // A buy order carries only an item id and a remaining count, so its goods entry is
            // built directly and is never marked modified.
            buys.add(new LinkViews.BuyOrderRow(order.id().toString(),
                    new LinkViews.Goods(order.item(), itemName(order.item()), order.remaining(), false),
                    order.unitPrice(), order.escrow(), millis(order.expiresAt() - now)));
        }
        List<LinkViews.ShopRow> shops = new ArrayList<>();
        for (MarketListing listing : store.market().listingsOf(player)) {
            // The cap counts only rows already added, so skipped non-shop listings do not use up
            // any of the MAX_ROWS slots.
            if (shops.size() >= LinkViews.MAX_ROWS) break;
            // Only the player's own shop listings are shown.
            if (listing.source() != ListingSource.PLAYER_SHOP) continue;
            ItemStack stock = listing.stock();
            // The modified flag is decided from the listing's actual stock stack.
            boolean modified = !MarketSavedData.pristine(stock);
            shops.add(new LinkViews.ShopRow(listing.listingId().toString(),
                    new LinkViews.Goods(listing.itemId().toString(), itemName(stock),
                            listing.availableQuantity(), modified),
                    listing.baseUnitPrice()));
        }
        List<LinkViews.RuleRow> rules = new ArrayList<>();
        for (TradeRule rule : store.rules().rulesOf(account)) {
            if (rules.size() >= LinkViews.MAX_ROWS) break;
            rules.add(rule(rule));
        }
        return new LinkViews.Orders(sells, buys, shops, rules,
                EconomyConfig.MAX_RULES_PER_PLAYER.get(),
                store.rules().valueToday(account, now),
                EconomyConfig.RULE_DAILY_VALUE_CAP.get(),
                store.rules().pausedAll(account), wallNow());
    }

    /**
     * A tag rule is named "#" plus its target; an item rule uses its registry name, with
     * displayName falling back to the raw target. Side and status are lowercased with Locale.ROOT
     * so the text does not depend on the server's locale, and the binding flag is true only for
     * the exact string "vault".
     */
    static LinkViews.RuleRow rule(TradeRule rule) {
        String name = rule.tag()
                ? "#" + rule.target()
                : LinkPayloads.displayName(itemName(rule.target()), rule.target());
        return new LinkViews.RuleRow(rule.id().toString(),
                rule.side().name().toLowerCase(Locale.ROOT), rule.tag(), rule.target(), name,
                rule.limitPrice(), rule.perDay(), rule.filledToday(),
                rule.total(), rule.done(), rule.budget(), rule.paused(),
                "vault".equals(rule.binding()),
                rule.status().name().toLowerCase(Locale.ROOT),
                LinkText.sentence(rule.status().translationKey()));
    }

    /**
     * Clamps a remaining time at zero: with expiresAt 1000 and now 1500 the difference of -500
     * reads 0, so an expired deadline never shows as negative.
     */
    private static long millis(long left) { return Math.max(0, left); }

    /**
     * Rows stop at MAX_VAULT_ROWS while the true stack count and cap are sent alongside, so the
     * page can tell that more stacks exist than rows.
     */
    static LinkViews.VaultView vault(MinecraftServer server, UUID player) {
        EconomyStore store = EconomyStore.get(server);
        List<Lot> lots = store.vault().stacks(player);
        List<LinkViews.VaultRow> rows = new ArrayList<>();
        // Each row keeps the lot's position in stacks(player) as its index, so row numbers match
        // the stored list even after truncation.
        for (int index = 0; index < lots.size() && rows.size() < LinkViews.MAX_VAULT_ROWS; index++) {
            Lot lot = lots.get(index);
            rows.add(new LinkViews.VaultRow(index, goods(store, lot), lot.payload()));
        }
        // getPlayer returns null for an offline player, which both clears the online flag and
        // turns off live vault actions.
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        return new LinkViews.VaultView(rows, store.vault().stackCount(player),
                VaultStacks.cap(), online != null, liveVaultActions(online), wallNow());
    }

    // Vault actions need an owner who is online, alive and not spectating, with remote
    // trading enabled and the economy not frozen.
    static boolean liveVaultActions(ServerPlayer online) {
        // The null check comes first so the later calls never run on an offline player.
        return online != null && online.isAlive() && !online.isSpectator()
                && EconomyConfig.REMOTE_TRADE_ENABLED.get()
                && !EconomyHealth.frozen();
    }

    /**
     * Bids are taken from buy orders by remaining quantity and asks from sell orders by lot count,
     * then both are grouped into price levels by LinkViews.levels. A null or empty id returns an
     * empty book without touching the store.
     */
    static LinkViews.ItemBook book(MinecraftServer server, String item) {
        if (item == null || item.isEmpty()) {
            return new LinkViews.ItemBook("", "", List.of(), List.of(), wallNow());
        }
        EconomyStore store = EconomyStore.get(server);
        List<LinkViews.BookOrder> bids = new ArrayList<>();
        for (BuyOrder order : store.book().bids(item)) {
            bids.add(new LinkViews.BookOrder(order.unitPrice(), order.remaining()));
        }
        List<LinkViews.BookOrder> asks = new ArrayList<>();
        for (SellOrder order : store.book().asks(item)) {
            asks.add(new LinkViews.BookOrder(order.unitPrice(), order.lot().count()));
        }
        return new LinkViews.ItemBook(item, itemName(item),
                LinkViews.levels(bids), LinkViews.levels(asks), wallNow());
    }

    // Spaces are read as underscores, since a registry id never contains one.
    static String itemId(String typed) {
        if (typed == null) return "";
        String id = typed.strip().replace(' ', '_');
        // Rejects empty input and input longer than 256 characters before parsing, so an oversized
        // string never reaches Identifier.
        if (id.isEmpty() || id.length() > 256) return "";
        Identifier parsed = Identifier.tryParse(id);
        // Returns the parsed identifier's canonical form, so " minecraft:iron ingot " comes back
        // as "minecraft:iron_ingot", and text that fails to parse comes back as "".
        return parsed == null ? "" : parsed.toString();
    }

    /**
     * Lists at most MAX_STOCKS investable products with their prices, day change, status sentence,
     * risk label and dividend. Each also gets recent and daily price histories when the exchange
     * has them, or empty lists when it does not. The bond offers follow, uncapped.
     */
    static LinkViews.Stocks stocks(MinecraftServer server) {
        EconomyStore store = EconomyStore.get(server);
        List<LinkViews.Stock> stocks = new ArrayList<>();
        for (ExchangeViews.Product product : Investing.products(server)) {
            if (stocks.size() >= LinkViews.MAX_STOCKS) break;
            Optional<ExchangeApi.History> history = store.exchange().history(product.id());
            stocks.add(new LinkViews.Stock(product.id(),
                    named(product.nameKey(), product.id()), product.index(),
                    product.type().name().toLowerCase(Locale.ROOT), product.sector(),
                    product.priceCents(), product.askCents(), product.bidCents(),
                    product.dayChangeBasisPoints(),
                    product.statusKey().isEmpty() ? "" : LinkText.sentence(product.statusKey()),
                    LinkText.get(product.riskKey()), product.dividendBasisPoints(),
                    history.map(ExchangeApi.History::recentCents).orElse(List.of()),
                    history.map(ExchangeApi.History::dailyCents).orElse(List.of())));
        }
        List<LinkViews.BondOffer> bonds = new ArrayList<>();
        for (ExchangeViews.BondOffer offer : Investing.bondOffers()) {
            bonds.add(new LinkViews.BondOffer(offer.id(),
                    named(offer.nameKey(), offer.id()), offer.days(), offer.rateBasisPoints()));
        }
        TradingTerms terms = TradingTerms.fromConfig();
        // Trading is shown open only when the terms enable it, the market is not closed and the
        // economy is not frozen.
        boolean open = terms.enabled() && !store.marketClosed() && !EconomyHealth.frozen();
        // Integer division gives the hold time in whole minutes, truncating: 90000 ms shows as 1.
        return new LinkViews.Stocks(open, stocks, bonds,
                terms.feeBps(), terms.holdMillis() / 60_000L, wallNow());
    }

    // A closed stocks page with no products or bonds.
    static LinkViews.Stocks noStocks(long asOf) {
        // Fee and hold time still come from config, so a closed page shows the same terms as an
        // open one.
        TradingTerms terms = TradingTerms.fromConfig();
        return new LinkViews.Stocks(false, List.of(), List.of(),
                terms.feeBps(), terms.holdMillis() / 60_000L, asOf);
    }

    /**
     * Returns the real and practice portfolios side by side; while frozen, neither is read and
     * both halves are the same zero-filled book.
     */
    static LinkViews.Portfolio portfolio(MinecraftServer server, UUID player) {
        // Values follow Book's component order; the 100 sits in the dividend-percent position and
        // the two false values in the scaled and can-reset positions.
        LinkViews.Book empty = new LinkViews.Book(List.of(), List.of(),
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                100, false, 0, false);
        if (EconomyHealth.frozen()) return new LinkViews.Portfolio(empty, empty, wallNow());
        return new LinkViews.Portfolio(book(Investing.portfolio(server, player)),
                book(Investing.practicePortfolio(server, player)), wallNow());
    }

    /**
     * Flattens a PortfolioView into a Book, with remaining times measured from a single now().
     */
    private static LinkViews.Book book(ExchangeViews.PortfolioView view) {
        long now = now();
        List<LinkViews.Holding> holdings = new ArrayList<>();
        for (ExchangeViews.HoldingView holding : view.holdings()) {
            holdings.add(new LinkViews.Holding(holding.stockId(),
                    named(holding.nameKey(), holding.stockId()), holding.units(),
                    holding.cost(), holding.value(), holding.difference(),
                    holding.sellableUnits(),
                    holding.earliestSellAt() <= 0 ? 0 : millis(holding.earliestSellAt() - now),
                    holding.statusKey().isEmpty() ? "" : LinkText.sentence(holding.statusKey())));
        }
        List<LinkViews.BondRow> bonds = new ArrayList<>();
        for (ExchangeViews.BondView bond : view.bonds()) {
            // A bond is named by its term key, falling back to the term itself, while its id is
            // the bond's own UUID string.
            bonds.add(new LinkViews.BondRow(bond.id().toString(), bond.term(),
                    named(bond.nameKey(), bond.term()), bond.days(), bond.principal(),
                    bond.interest(), millis(bond.maturesAt() - now), bond.matured()));
        }
        return new LinkViews.Book(holdings, bonds,
                view.cost(), view.value(), view.difference(),
                view.bondPrincipal(), view.bondInterest(), view.invested(),
                view.portfolioLimit(), view.positionLimit(), view.bondLimit(),
                view.lastDividend(), view.dividends().percent(), view.dividends().scaled(),
                view.playBalance(), view.canReset());
    }

    /**
     * Inbox and outbox are not capped, unlike the order lists; the muted flag and the per-player
     * offer limit are sent with them.
     */
    static LinkViews.Offers offers(MinecraftServer server, UUID player) {
        EconomyStore store = EconomyStore.get(server);
        AccountId account = account(player);
        long now = now();
        List<LinkViews.OfferRow> inbox = new ArrayList<>();
        for (Offer offer : store.offers().receivedBy(account)) {
            inbox.add(offer(store, offer, now));
        }
        List<LinkViews.OfferRow> outbox = new ArrayList<>();
        for (Offer offer : store.offers().sentBy(account)) {
            outbox.add(offer(store, offer, now));
        }
        return new LinkViews.Offers(inbox, outbox, OfferStacks.muted(server, player),
                EconomyConfig.MAX_OFFERS_PER_PLAYER.get(), wallNow());
    }

    /**
     * Offered lots become goods entries and the credits are carried in both directions; the
     * wanted-goods entry exists only when the offer asks for items and is null otherwise.
     */
    private static LinkViews.OfferRow offer(EconomyStore store, Offer offer, long now) {
        List<LinkViews.Goods> given = new ArrayList<>();
        for (Lot lot : offer.lots()) given.add(goods(store, lot));
        LinkViews.Goods want = offer.asksItems()
                ? new LinkViews.Goods(offer.askItem(), itemName(offer.askItem()),
                offer.askCount(), false) : null;
        return new LinkViews.OfferRow(offer.id().toString(), given, offer.credits(),
                want, offer.askCredits(), millis(offer.expiresAt() - now));
    }

    // "mine" lists the jobs the player issued plus the jobs the player has claimed.
    static LinkViews.Jobs jobs(MinecraftServer server, UUID player, String view) {
        // The view string picks the job list; any value that matches no case lists every job
        // through jobs(null). The view must not be null, since switching on a null String throws.
        ObligationSavedData store = ObligationSavedData.get(server);
        long now = now();
        List<EconomyJob> lifted = switch (view) {
            case "contracts" -> store.jobs(JobType.CONTRACT);
            case "deliveries" -> store.jobs(JobType.DELIVERY);
            case "bounties" -> store.jobs(JobType.BOUNTY);
            case "mine" -> {
                List<EconomyJob> mine = new ArrayList<>(store.jobsIssuedBy(player));
                for (EconomyJob job : store.jobs(null)) {
                    // The contains check keeps a job the player both issued and claimed from
                    // appearing twice.
                    if (player.equals(job.claimantId()) && !mine.contains(job)) mine.add(job);
                }
                yield mine;
            }
            default -> store.jobs(null);
        };
        List<LinkViews.JobRow> rows = new ArrayList<>();
        for (EconomyJob job : lifted) {
            if (rows.size() >= LinkViews.MAX_ROWS) break;
            // The target is first passed through visibleTo with the issuer and viewer, and
            // everything below works on that shown value.
            String shownTarget = JobTargets.visibleTo(job.target(), job.issuer(), player);
            String labelKey = JobTargets.playerLabelKey(shownTarget);
            String target;
            String targetName;
            if (labelKey != null) {
                // A player target is shown by its label, not by name.
                target = "player";
                targetName = LinkText.get(labelKey);
            } else if (JobTargets.isTag(shownTarget)) {
                // A tag target is shown as is for both the value and the name.
                target = shownTarget;
                targetName = shownTarget;
            } else {
                target = shownTarget;
                // A bounty target is not an item, so only other jobs look up an item name.
                String resolvable = job.type() == JobType.BOUNTY ? "" : itemName(shownTarget);
                targetName = LinkPayloads.displayName(resolvable, shownTarget);
            }
            // Each row flags whether the viewer issued it, whether the viewer claimed it, and
            // whether the system account issued it.
            rows.add(new LinkViews.JobRow(job.id().toString(),
                    job.type().name().toLowerCase(Locale.ROOT), target, targetName,
                    job.quantity(), job.payout(), millis(job.expiresAt() - now),
                    job.state().name().toLowerCase(Locale.ROOT),
                    job.issuer().equals(player), player.equals(job.claimantId()),
                    ObligationSavedData.SYSTEM_ACCOUNT.equals(job.issuer())));
        }
        // The issued count and the job limit are reported the same way whatever the view.
        return new LinkViews.Jobs(view, rows,
                store.jobsIssuedBy(player).size(),
                EconomyConfig.MAX_JOBS_PER_PLAYER.get(), wallNow());
    }

    static LinkViews.Auctions auctions(MinecraftServer server, UUID player,
                                       ServerPlayer online, String view) {
        // "mine" lists the player's own auctions; otherwise an online player gets the list the
        // store selects for them, and an offline one gets the filtered list below.
        ObligationSavedData store = ObligationSavedData.get(server);
        long now = now();
        List<AuctionRecord> source;
        if ("mine".equals(view)) {
            source = store.auctionsBy(player);
        } else if (online != null) {
            source = store.auctions(online);
        } else {
            // Offline: list only the auctions that are not interplanetary.
            source = store.auctions(null).stream()
                    .filter(entry -> !entry.interplanetary()).toList();
        }

        // House auction ids are gathered into a set once, so flagging each row is a single lookup.
        Set<UUID> houseLotIds = new HashSet<>();
        store.houseAuctions(true).forEach((HouseAuction house) ->
                houseLotIds.add(house.id()));

        List<LinkViews.AuctionRow> rows = new ArrayList<>();
        for (AuctionRecord auction : source) {
            if (rows.size() >= LinkViews.MAX_ROWS) break;
            ItemStack lot = auction.lot();
            rows.add(new LinkViews.AuctionRow(auction.id().toString(),
                    new LinkViews.Goods(BuiltInRegistries.ITEM.getKey(lot.getItem()).toString(),
                            itemName(lot), lot.getCount(), !MarketSavedData.pristine(lot)),
                    auction.highestBid(), store.minimumNextBid(auction.id()),
                    millis(auction.endsAt() - now), auction.seller().equals(player),
                    player.equals(auction.bidderId()), houseLotIds.contains(auction.id()),
                    auction.interplanetary()));
        }
        // Any view other than "mine" is echoed back as "all".
        return new LinkViews.Auctions("mine".equals(view) ? "mine" : "all", rows, wallNow());
    }

}
