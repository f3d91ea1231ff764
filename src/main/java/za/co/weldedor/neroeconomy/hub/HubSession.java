/*
 * Holds the server-side state of one player's open economy hub screen and turns hub actions into
 * store calls and chat messages. build() picks the view for the current tab, keeps that page's row
 * references and stored page number, and adds flags the pages cannot compute. signature() hashes
 * only what the open tab shows, and signatureInterval() says how many ticks apart to take that
 * hash. Quote methods save a quote together with the action it was fetched for, and the market's
 * execute methods clear it before acting. Invest, trade, jobs, auctions, shop and admin work goes
 * to helper objects built with the same player, while page numbers for every tab live in one map
 * here.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.CommodityApi;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.block.BankTerminalBlockEntity;
import za.co.weldedor.neroeconomy.block.MerchantStallBlockEntity;
import za.co.weldedor.neroeconomy.book.BookSection;
import za.co.weldedor.neroeconomy.book.BookStacks;
import za.co.weldedor.neroeconomy.book.BuyOrder;
import za.co.weldedor.neroeconomy.book.Placed;
import za.co.weldedor.neroeconomy.book.SellOrder;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.KnownAccounts;
import za.co.weldedor.neroeconomy.economy.SubjectLedgerRow;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.exchange.ExchangeViews;
import za.co.weldedor.neroeconomy.exchange.Investing;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.house.HouseData;
import za.co.weldedor.neroeconomy.house.HouseDefinition;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.market.ListingSource;
import za.co.weldedor.neroeconomy.market.MarketListing;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.market.PurchaseOutcome;
import za.co.weldedor.neroeconomy.menu.BankTransferRules;
import za.co.weldedor.neroeconomy.menu.TradeMessages;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.rules.RuleOutcome;
import za.co.weldedor.neroeconomy.rules.RuleSide;
import za.co.weldedor.neroeconomy.rules.RuleStacks;
import za.co.weldedor.neroeconomy.rules.TradeRule;
import za.co.weldedor.neroeconomy.trade.ItemCatalog;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.vault.VaultStacks;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * Server-side state of one open hub screen: the open tab, its pages, quotes and
 * the actions behind them. Messages to the player are sent from here.
 */
public final class HubSession implements HubRouter.HubServices {
    /**
     * Play time is counted in ticks and the server runs 20 ticks a second, so 20 * 60 = 1200 ticks
     * make one minute; walletView divides play time by this.
     */
    private static final long TICKS_PER_MINUTE = 20L * 60;

    private final ServerPlayer player;
    private final BlockEntity anchor;
    /**
     * Page index per tab; a tab with no entry is on page 0, and build() writes back the page the
     * builder returned, so each tab keeps its own position across tab switches.
     */
    private final Map<HubTab, Integer> pages = new EnumMap<>(HubTab.class);
    private HubTab tab;
    /**
     * Market search text; search() maps null to an empty string, so this is never null.
     */
    private String query = "";
    private HubAction.MarketMode mode = HubAction.MarketMode.BROWSE;
    /** The last quote, valid only for the action it was fetched under. */
    private HubQuotes.Quote quote;
    /**
     * The action the stored quote belongs to; every quote method sets this together with quote,
     * and clearQuote() drops both at once.
     */
    private HubAction quoteFor;
    /** Row references of the last built page, by row id. */
    private Map<UUID, HubPages.RowRef> rows = Map.of();
    /** Whether the wallet tab shows the "my data" view. */
    private boolean myData;
    /**
     * Per-tab helpers, each bound to this session's player; build() and signature() delegate their
     * tabs to them.
     */
    private final HubInvest invest;
    private final HubTrade trade;
    private final HubJobs jobs;
    private final HubAuctions auctions;
    private final HubShops shops;
    private final HubAdmin adminTab;

    public HubSession(ServerPlayer player, BlockEntity anchor, HubTab tab) {
        this.player = player;
        this.anchor = anchor;
        // A missing tab, or one the player's rights do not show, falls back to the wallet.
        this.tab = tab != null && tab.visible(admin()) ? tab : HubTab.WALLET;
        this.invest = new HubInvest(player);
        this.trade = new HubTrade(player);
        this.jobs = new HubJobs(player);
        this.auctions = new HubAuctions(player);
        this.shops = new HubShops(player);
        this.adminTab = new HubAdmin(player);
    }

    public HubTab tab() {
        return tab;
    }

    public Map<UUID, HubPages.RowRef> rows() {
        return rows;
    }

    /**
     * Checked on every call rather than cached, so a permission change while the screen is open
     * takes effect at the next build or signature.
     */
    public boolean admin() {
        return Commands.LEVEL_ADMINS.check(player.permissions());
    }

    // ---- Server context ----------------------------------------------------

    private MinecraftServer server() {
        return player.level().getServer();
    }

    private EconomyStore store() {
        return EconomyStore.get(server());
    }

    private UUID self() {
        return player.getUUID();
    }

    private AccountId account() {
        return new PlayerAccountId(self());
    }

    /**
     * Sends a translatable system message to this session's player only; the other player in a
     * payment is messaged directly in pay().
     */
    private void say(String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args));
    }

    /** Drops the last quote so it cannot approve a later action. */
    private void clearQuote() {
        quote = null;
        quoteFor = null;
    }

    // ---- Build + signature --------------------------------------------------

    public HubPage build() {
        // Rights are checked again on every build because openTab() does not check them and admin
        // rights can change while the screen is open.
        if (!tab.visible(admin())) {
            tab = HubTab.WALLET;
        }
        int page = pages.getOrDefault(tab, 0);
        // The switch names every tab and has no default, so a new HubTab constant must be given a
        // case here before this compiles.
        HubPages.Built built = switch (tab) {
            case WALLET -> myData
                    ? DataPages.build(dataLines())
                    : HubPages.wallet(walletView(), page);
            case VAULT -> HubPages.vault(vaultView(), page);
            case MARKET -> marketPage(page);
            case ORDERS -> HubPages.orders(ordersView(), page);
            case INVEST -> invest.build(page);
            case TRADE -> trade.build(page, vaultLines());
            case JOBS -> jobs.build(page);
            case AUCTIONS -> auctions.build(page);
            case SHOP -> shops.build(page);
            case ADMIN -> adminTab.build(page);
        };
        // Row references and the stored page both come from the builder, so a requested page the
        // builder moved (as marketPage does when it is past the end) is saved as the moved value.
        rows = built.refs();
        pages.put(tab, built.page().page());
        // Flags and names the pages cannot compute themselves: admin rights,
        // the kind of anchor, and the house a bound stall trades for.
        LinkedHashMap<String, Long> numbers = new LinkedHashMap<>(built.page().numbers());
        LinkedHashMap<String, String> keys = new LinkedHashMap<>(built.page().keys());
        numbers.put("admin", admin() ? 1L : 0L);
        numbers.put("at_bank", anchor instanceof BankTerminalBlockEntity ? 1L : 0L);
        numbers.put("stall", anchor instanceof MerchantStallBlockEntity ? 1L : 0L);
        // The house name key is added only when the anchor is bound to a house and that house
        // still has a definition.
        String house = houseFilter();
        if (house != null) {
            HouseDefinition definition = HouseData.forServer(server()).get(house);
            if (definition != null) {
                keys.put("house", definition.nameKey());
            }
        }
        return new HubPage(0, 0, built.page().tab(), built.page().page(),
                built.page().pageCount(), built.page().rows(), numbers, keys, built.page().series());
    }

    /** A hash of the state the open tab shows. */
    public long signature() {
        // Objects.hash gives an int, which is widened to long; any value a field folds in changes
        // the result, so a caller can compare two signatures to detect a change.
        EconomyStore store = store();
        return switch (tab) {
            case WALLET -> {
                EconomySavedData ledger = NeroEconomyCommon.CURRENCY_PROVIDER.activeData();
                // Only the newest history row is fetched; its timestamp plus the list size (0 or
                // 1) mark a new transaction without hashing the whole history.
                List<SubjectLedgerRow> newest = ledger.subjectHistory(self(), 1);
                yield Objects.hash(CurrencyApi.getBalance(self(), NeroEconomyCommon.CREDITS),
                        ledger.locked(self()),
                        store.market().creditClaimTotal(self()),
                        ledger.loggingOptOut(self()),
                        newest.isEmpty() ? 0L : newest.get(0).timestamp(), newest.size(),
                        myData, myData ? store.vault().revision(account()) : 0L,
                        myData ? store.book().revision() : 0L);
            }
            case VAULT -> Objects.hash(store.vault().revision(account()),
                    store.vault().stackCount(self()));
            // The book revision is always included; sell mode adds the vault revision because it
            // lists the vault, and browse mode adds the hash of the visible listings.
            case MARKET -> Objects.hash(store.book().revision(),
                    mode == HubAction.MarketMode.VAULT
                            ? store.vault().revision(account()) : listingSignature());
            case ORDERS -> {
                // Rules are folded in order as hash = hash * 31 + field hash, so a change in any
                // rule's status, fills, pause flag or budget, or in the order of rules, changes
                // the result.
                int rules = 0;
                for (TradeRule rule : store.rules().rulesOf(account())) {
                    rules = rules * 31 + Objects.hash(rule.status(), rule.filledToday(),
                            rule.done(), rule.paused(), rule.budget());
                }
                int listings = 0;
                for (MarketListing listing : store.market().listingsOf(self())) {
                    listings = listings * 31 + Objects.hash(listing.listingId(),
                            listing.availableQuantity(), listing.baseUnitPrice());
                }
                yield Objects.hash(store.book().revision(), rules, listings,
                        store.rules().pausedAll(account()));
            }
            case INVEST -> invest.signature();
            case TRADE -> trade.signature(store.vault().revision(account()));
            case JOBS -> jobs.signature();
            case AUCTIONS -> auctions.signature();
            case SHOP -> shops.signature();
            case ADMIN -> Objects.hash(adminTab.signature(), pages.getOrDefault(HubTab.ADMIN, 0));
            default -> 0L;
        };
    }

    /** A hash of the listings on the open market page: ids, stock and prices. */
    private long listingSignature() {
        // Runs the same search marketPage uses for the stored market page at the current time, so
        // a change in total, stock or this buyer's unit price changes the hash.
        MarketSavedData.OfferedPage found = offered(pages.getOrDefault(HubTab.MARKET, 0),
                NeroEconomyCommon.CURRENCY_PROVIDER.now());
        int hash = Objects.hash(found.total());
        for (MarketSavedData.OfferedRow row : found.rows()) {
            MarketListing listing = row.listing();
            hash = hash * 31 + Objects.hash(listing.listingId(), listing.availableQuantity(),
                    MarketSavedData.buyerUnitPrice(listing, self()));
        }
        return hash;
    }

    /** Ticks between two signature probes for the open tab. */
    public int signatureInterval() {
        // Tick counts between probes: the market is checked every tick, the vault every 10 ticks
        // (half a second), and the slower tabs every 20 or 40 ticks (one or two seconds).
        return switch (tab) {
            case VAULT -> 10;
            case MARKET -> 1;
            case WALLET, ORDERS, TRADE, JOBS, AUCTIONS -> 20;
            case SHOP, ADMIN, INVEST -> 40;
        };
    }

    // ---- View models --------------------------------------------------------

    private HubPages.WalletView walletView() {
        EconomySavedData ledger = NeroEconomyCommon.CURRENCY_PROVIDER.activeData();
        NeroEconomyCommon.CURRENCY_PROVIDER.spendable(self());
        long locked = ledger.locked(self());
        long unlock = 0;
        // The unlock countdown is worked out only while some balance is locked; otherwise 0 is
        // shown.
        if (locked > 0) {
            // Minutes of play time left until the starting balance unlocks.
            long played = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / TICKS_PER_MINUTE;
            // Example: with a 120-minute vest and 30 minutes played this gives 90; with 200
            // minutes played, 120 - 200 = -80 is raised to 1, so a locked balance never shows 0
            // minutes left.
            unlock = Math.max(1, EconomyConfig.STARTING_BALANCE_VEST_MINUTES.get() - played);
        }
        List<HubPages.HistoryLine> history = new ArrayList<>();
        // History length is capped by config; a row of type ADMIN_GRANT gets the key
        // "command.neroeconomy.transaction_type.admin_grant", lowercased with the root locale so
        // the key does not depend on the server's language.
        for (SubjectLedgerRow row : ledger.subjectHistory(self(), EconomyConfig.HISTORY_LIMIT_PER_PLAYER.get())) {
            String kind = "command.neroeconomy.transaction_type."
                    + row.type().name().toLowerCase(Locale.ROOT);
            // Ledger timestamps are turned into wall-clock milliseconds here so the page can show
            // times.
            history.add(new HubPages.HistoryLine(kind, row.amount(), row.incoming(),
                    NeroEconomyCommon.CURRENCY_PROVIDER.toWallMillis(row.timestamp())));
        }
        return new HubPages.WalletView(CurrencyApi.getBalance(self(), NeroEconomyCommon.CREDITS), locked,
                unlock, store().market().creditClaimTotal(self()),
                ledger.loggingOptOut(self()), history);
    }

    /** The player's vault contents, shared by several tabs. */
    private List<HubPages.VaultLine> vaultLines() {
        // Builds a new list on each call from the player's current vault lots, keeping item, count
        // and payload; the vault tab, the trade tab and market sell mode all use it.
        List<HubPages.VaultLine> lines = new ArrayList<>();
        for (Lot lot : store().vault().stacks(self())) {
            lines.add(new HubPages.VaultLine(lot.item(), lot.count(), lot.payload()));
        }
        return lines;
    }

    private HubPages.VaultView vaultView() {
        return new HubPages.VaultView(store().vault().stackCount(self()),
                VaultStacks.cap(), vaultLines());
    }

    /** The house the anchor trades for; null for anchors without one. */
    private String houseFilter() {
        return anchor instanceof HubAnchor hub ? hub.houseFilter() : null;
    }

    /** One page of the market's listings, as this player may see them. */
    private MarketSavedData.OfferedPage offered(int page, long now) {
        String house = houseFilter();
        // A house-bound anchor only shows that house's listings.
        Predicate<AccountId> sellers = house == null ? null : SystemAccountId.house(house)::equals;
        // Whether demo listings show is decided per player; the result holds one page of
        // MARKET_ROWS rows plus the total match count used for paging.
        return store().market().searchOffered(query, page, HubPages.MARKET_ROWS, now,
                MarketSavedData.seesDemo(player), sellers);
    }

    private HubPages.Built marketPage(int page) {
        if (mode == HubAction.MarketMode.VAULT) {
            // Sell mode lists the vault instead of the market.
            return HubPages.market(new HubPages.MarketView(mode, List.of(), 0,
                    vaultLines(), quote, quoteFor), page);
        }
        EconomyStore store = store();
        long now = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        MarketSavedData.OfferedPage found = offered(page, now);
        int pages = HubPage.pages(found.total(), HubPages.MARKET_ROWS);
        // A stored page past the end is pulled back to the last page and the search is run again;
        // for example, with 3 pages and a stored page of 5, page 2 is fetched.
        if (page >= pages && page > 0) {
            page = pages - 1;
            found = offered(page, now);
        }
        List<HubPages.MarketLine> lines = new ArrayList<>();
        BookSection book = store.book();
        for (MarketSavedData.OfferedRow row : found.rows()) {
            MarketListing listing = row.listing();
            String item = listing.itemId().toString();
            // Shop rows take precedence over house sellers.
            HubPages.SellerKind kind = HubPages.SellerKind.PLAYER;
            String houseKey = "";
            if (row.shop()) {
                kind = HubPages.SellerKind.SHOP;
            } else if (row.seller() instanceof SystemAccountId system && system.isHouse()) {
                kind = HubPages.SellerKind.HOUSE;
                HouseDefinition definition = HouseData.forServer(server())
                        .get(system.value().substring(6));
                houseKey = definition == null ? "" : definition.nameKey();
            }
            // The first bid and ask the book returns for the item are shown, or 0 when that side
            // is empty.
            List<SellOrder> asks = book.asks(item);
            List<BuyOrder> bids = book.bids(item);
            // The daily buy and sell allowances left show as -1 when the commodity API returns
            // none for the item.
            Optional<CommodityApi.DailyRemaining> left = CommodityApi.remainingToday(
                    server(), self(), item);
            lines.add(new HubPages.MarketLine(listing.listingId(), item, kind, houseKey,
                    MarketSavedData.buyerUnitPrice(listing, self()),
                    listing.availableQuantity(),
                    bids.isEmpty() ? 0 : bids.get(0).unitPrice(),
                    asks.isEmpty() ? 0 : asks.get(0).unitPrice(),
                    left.map(CommodityApi.DailyRemaining::buy).orElse(-1L),
                    left.map(CommodityApi.DailyRemaining::sell).orElse(-1L),
                    listing.seller().equals(self()),
                    !MarketSavedData.pristine(listing.stock())));
        }
        return HubPages.market(new HubPages.MarketView(mode, lines, found.total(), List.of(), quote, quoteFor), page);
    }

    private HubPages.OrdersView ordersView() {
        EconomyStore store = store();
        long now = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        List<HubPages.OrderLine> lines = new ArrayList<>();
        // Remaining time is clamped at 0, so an order past its expiry shows 0 instead of a
        // negative value.
        for (SellOrder order : store.book().sellsOf(account())) {
            lines.add(new HubPages.OrderLine(HubPages.OrderKind.SELL, order.id(),
                    order.item(), order.item(), false, false, false, "",
                    order.lot().count(), order.unitPrice(),
                    Math.max(0, order.expiresAt() - now), 0, 0, 0));
        }
        for (BuyOrder order : store.book().buysOf(account())) {
            lines.add(new HubPages.OrderLine(HubPages.OrderKind.BUY, order.id(),
                    order.item(), order.item(), true, false, false, "",
                    order.remaining(), order.unitPrice(), order.escrow(),
                    Math.max(0, order.expiresAt() - now), 0, 0));
        }
        for (MarketListing listing : store.market().listingsOf(self())) {
            // Only player-shop listings appear as shop rows; the player's listings from other
            // sources are skipped.
            if (listing.source() == ListingSource.PLAYER_SHOP) {
                lines.add(new HubPages.OrderLine(HubPages.OrderKind.SHOP, listing.listingId(),
                        listing.itemId().toString(), listing.itemId().toString(), false,
                        false, false, "",
                        listing.availableQuantity(), listing.baseUnitPrice(), 0, 0, 0, 0));
            }
        }
        for (TradeRule rule : store.rules().rulesOf(account())) {
            // A delete cancels the rule's open bid back into its budget, so both are shown.
            lines.add(new HubPages.OrderLine(HubPages.OrderKind.RULE, rule.id(),
                    ruleIcon(rule), rule.target(),
                    rule.buys(), rule.tag(), rule.paused(), rule.status().translationKey(),
                    rule.limitPrice(), rule.filledToday(), rule.perDay(),
                    rule.done(), rule.total(), rule.budget() + Optional.ofNullable(rule.orderId())
                            .map(store.book()::buy).map(BuyOrder::escrow).orElse(0L)));
        }
        return new HubPages.OrdersView(lines, store.rules().count(account()),
                EconomyConfig.MAX_RULES_PER_PLAYER.get(),
                store.rules().valueToday(account(), now),
                EconomyConfig.RULE_DAILY_VALUE_CAP.get(), store.rules().pausedAll(account()));
    }

    /** The row icon for a standing rule: its item, or a tag's first member. */
    private static String ruleIcon(TradeRule rule) {
        // An item rule uses its own target as the icon.
        if (!rule.tag()) {
            return rule.target();
        }
        // An unparseable tag id, an unknown tag or an empty tag all fall back to the name tag
        // icon; otherwise the first member the registry returns is used.
        Identifier id = Identifier.tryParse(rule.target());
        if (id == null) {
            return "minecraft:name_tag";
        }
        return BuiltInRegistries.ITEM
                .get(TagKey.create(Registries.ITEM, id))
                .flatMap(named -> named.stream().findFirst())
                .flatMap(holder -> holder.unwrapKey())
                .map(key -> key.identifier().toString())
                .orElse("minecraft:name_tag");
    }

    // ---- Idempotency ---------------------------------------------------------

    /** Records a request id; false when it was already seen. */
    @Override
    public boolean remember(UUID requestId) {
        // Request ids are recorded per player by the market store, and a repeated id returns false
        // so callers can skip the action.
        return store().market().rememberRequest(self(), requestId);
    }

    // ---- Navigation ----------------------------------------------------------

    @Override
    public void openTab(HubTab next) {
        // Visibility is not checked here; build() falls back to the wallet if the player may not
        // see the tab. Both quotes and the my-data view are cleared, while the page map is kept,
        // so going back to a tab restores its page.
        tab = next;
        clearQuote();
        invest.clearQuote();
        myData = false;
    }

    @Override
    public void page(int page) {
        // Negative pages become 0; the upper bound is dealt with when the page is built.
        pages.put(tab, Math.max(0, page));
    }

    // ---- Wallet ---------------------------------------------------------------

    @Override
    public void collectCredits() {
        // Pays out every waiting credit claim and reports the amount, or says there was nothing to
        // collect.
        long credits = store().market().collectCreditsTotal(self());
        say(credits > 0 ? "gui.neroeconomy.hub.wallet.collected"
                : "gui.neroeconomy.hub.wallet.nothing_to_collect", credits);
    }

    @Override
    public void pay(UUID requestId, String recipient, long amount) {
        MinecraftServer server = server();
        // Null when the name matches no known account, which BankTransferRules reports as an
        // unknown recipient.
        UUID target = KnownAccounts.resolve(server, recipient);
        long spendable = NeroEconomyCommon.CURRENCY_PROVIDER.spendable(self());
        // Checks the amount, the recipient and the spendable balance before any transfer.
        BankTransferRules.Check check = BankTransferRules.check(amount, target != null,
                self().equals(target), CurrencyApi.getBalance(self(), NeroEconomyCommon.CREDITS), spendable);
        // A refused check returns before the request id is recorded, so a corrected retry with the
        // same id is still accepted.
        if (check != BankTransferRules.Check.OK) {
            if (check == BankTransferRules.Check.FUNDS_LOCKED) {
                // A locked-funds refusal reports the spendable amount and the vesting minutes
                // instead of the requested amount.
                say(check.translationKey(), spendable,
                        EconomyConfig.STARTING_BALANCE_VEST_MINUTES.get());
            } else {
                say(check.translationKey(), amount);
            }
            return;
        }
        // The id is recorded only after validation, so a repeated click transfers at most once.
        if (!remember(requestId)) {
            return; // an already-seen request is ignored
        }
        boolean paid = CurrencyApi.transfer(self(), target, NeroEconomyCommon.CREDITS, amount);
        say(paid ? "gui.neroeconomy.bank.payment_sent" : "gui.neroeconomy.bank.payment_failed", amount);
        // The recipient is messaged only after a successful transfer and only while online.
        ServerPlayer online = paid ? server.getPlayerList().getPlayer(target) : null;
        if (online != null) {
            online.sendSystemMessage(Component.translatable(
                    "command.neroeconomy.payment_received", amount));
        }
    }

    @Override
    public void setLogging(boolean optOut) {
        NeroEconomyCommon.CURRENCY_PROVIDER.activeData().setLoggingOptOut(self(), optOut);
        say(optOut ? "command.neroeconomy.logging.opted_out"
                : "command.neroeconomy.logging.opted_in");
    }

    // ---- Vault -----------------------------------------------------------------

    @Override
    public void openVault() {
        // Only some anchors can open the vault container.
        if (!HubOpener.openVault(player, anchor)) {
            say("gui.neroeconomy.hub.vault.bank_only");
        }
    }

    @Override
    public void collectVault() {
        // Moves what fits from the player's waiting items and reports the count moved; 0 means
        // nothing fit.
        int items = store().market().collectItems(player);
        say(items > 0 ? "gui.neroeconomy.hub.vault.collected" : "gui.neroeconomy.hub.vault.nothing_fits", items);
    }

    // ---- Market -----------------------------------------------------------------

    @Override
    public void search(String text) {
        // A new search restarts on page 0 and drops the quote, since row positions change.
        query = text == null ? "" : text;
        pages.put(HubTab.MARKET, 0);
        clearQuote();
    }

    @Override
    public void marketMode(HubAction.MarketMode next) {
        mode = next;
        pages.put(HubTab.MARKET, 0);
        clearQuote();
    }

    /** Cycles the house a stall is bound to; needs build rights at the stall. */
    @Override
    public void cycleHouse() {
        // Only a merchant stall can be cycled, and only by a player who may build and may interact
        // at the stall's position; anything else gets the locked message.
        if (!(anchor instanceof MerchantStallBlockEntity stall)
                || !(player.level() instanceof ServerLevel level)
                || !player.mayBuild() || !player.mayInteract(level, stall.getBlockPos())) {
            say("gui.neroeconomy.hub.market.house_locked");
            return;
        }
        List<String> ids = new ArrayList<>();
        for (HouseDefinition house : HouseData.forServer(server()).houses()) {
            ids.add(house.id());
        }
        // The stall cycles through house ids in the order house data lists them.
        stall.cycleHouse(ids);
        pages.put(HubTab.MARKET, 0);
        clearQuote();
    }

    @Override
    public void quoteBuy(HubPages.RowRef row, long quantity) {
        MarketSavedData market = store().market();
        MarketListing listing = market.listing(row.id());
        // quoteFor is set before any lookup, so even a refused quote is tied to the market buy
        // action.
        quoteFor = HubAction.MARKET_QUOTE;
        if (listing == null || listing.demo()) {
            quote = HubQuotes.Quote.refused("gui.neroeconomy.hub.quote.refused.out_of_stock");
            return;
        }
        // The quote reports whether the goods fit the inventory and the vault.
        int count = (int) Math.min(Integer.MAX_VALUE, quantity);
        ItemStack goods = listing.stock().copyWithCount(Math.max(1, count));
        boolean fits = VaultStacks.fits(player, goods);
        boolean vaultRoom = VaultStacks.canAccept(store(), self(), List.of(goods));
        quote = HubQuotes.buy(MarketSavedData.buyerUnitPrice(listing, self()),
                listing.baseUnitPrice(), listing.availableQuantity(),
                listing.seller().equals(self()), quantity,
                EconomyConfig.MARKET_FEE_PERCENT.get(), fits, vaultRoom);
    }

    @Override
    public void buy(UUID requestId, HubPages.RowRef row, long quantity, long ceiling) {
        // The quote is consumed before executing, so it cannot approve a second purchase; the
        // ceiling is passed through so the purchase can refuse prices above it.
        clearQuote(); // executing consumes the quote it approves
        Identifier item = Identifier.tryParse(row.item());
        PurchaseOutcome outcome = store().market().purchaseOutcome(player, row.id(),
                (int) quantity, ceiling, requestId, item);
        TradeMessages.purchase(player, outcome, (int) quantity, item,
                "gui.neroeconomy.market.purchase_success", "gui.neroeconomy.market.purchase_failed");
    }

    @Override
    public void quoteSell(HubPages.RowRef row, long quantity, long unit) {
        quoteFor = HubAction.MARKET_SELL_QUOTE;
        long available;
        boolean tradeable;
        // A null row means selling the main-hand stack; otherwise the vault holdings for the row's
        // item and payload are sold.
        if (row == null) {
            ItemStack held = player.getMainHandItem();
            available = held.isEmpty() ? 0 : held.getCount();
            tradeable = !held.isEmpty() && MarketSavedData.tradeable(
                    held.copyWithCount((int) Math.max(1, Math.min(held.getCount(), quantity))),
                    player.registryAccess());
        } else {
            available = store().vault().total(account(), row.item(), row.payload());
            Identifier id = Identifier.tryParse(row.item());
            // Vault rows are judged by item id alone, and an unparseable id is treated as not
            // tradeable.
            tradeable = id != null && !MarketSavedData.untradeable(id);
        }
        quote = HubQuotes.sell(quantity, unit, available, tradeable,
                EconomyConfig.LISTING_FEE.get(), EconomyConfig.MARKET_FEE_PERCENT.get());
    }

    @Override
    public void sell(UUID requestId, HubPages.RowRef row, long quantity, long unit) {
        clearQuote();
        if (row == null) {
            BookStacks.HandSale sale = BookStacks.sellFromHand(player, (int) quantity, unit, requestId);
            // The item name is empty when the hand sale offered nothing.
            TradeMessages.sellOrder(player, sale.placed(),
                    sale.offered().isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(sale.offered().getItem()).toString(),
                    unit);
        } else {
            Placed placed = BookStacks.sellFromVault(server(), self(),
                    row.item(), row.payload(), (int) quantity, unit, requestId);
            TradeMessages.sellOrder(player, placed, row.item(), unit);
        }
    }

    @Override
    public void quoteBid(String item, long quantity, long unit) {
        quoteFor = HubAction.MARKET_BID_QUOTE;
        ItemCatalog items = Trading.env(store()).items();
        // Whether the item is known and tradeable comes from the trading catalog, and the listing
        // fee is folded into the bid quote.
        quote = HubQuotes.bid(quantity, unit, items.known(item), items.tradeable(item),
                EconomyConfig.LISTING_FEE.get());
    }

    @Override
    public void bid(UUID requestId, String item, long quantity, long unit) {
        clearQuote();
        Placed placed = BookStacks.buyOrder(server(), self(),
                player, item, (int) quantity, unit, requestId);
        TradeMessages.buyOrder(player, placed, item, unit);
    }

    // ---- Orders tab ------------------------------------------------------------

    @Override
    public void cancelOrder(HubPages.RowRef row) {
        // Cancels the order behind the row and reports the translation key of the result.
        CancelResult result = BookStacks.cancel(server(), self(), row.id());
        say(result.translationKey());
    }

    @Override
    public void pauseRule(HubPages.RowRef row, boolean paused) {
        // A refused pause or resume reports the reason from the rule outcome; success reports
        // which way it went.
        RuleOutcome changed = RuleStacks.setPaused(server(), self(), row.id(), paused);
        if (!changed.ok()) {
            say("command.neroeconomy.rule.refused",
                    Component.translatable(changed.result().translationKey()));
        } else {
            say(paused ? "command.neroeconomy.rule.paused"
                    : "command.neroeconomy.rule.resumed");
        }
    }

    @Override
    public void deleteRule(HubPages.RowRef row) {
        RuleOutcome deleted = RuleStacks.delete(server(), self(), row.id());
        if (!deleted.ok()) {
            say("command.neroeconomy.rule.refused",
                    Component.translatable(deleted.result().translationKey()));
        } else if (deleted.refundedToClaim()) {
            // The refund went to a claim instead of the vault.
            say("command.neroeconomy.rule.deleted_claim", deleted.refunded());
        } else {
            say("command.neroeconomy.rule.deleted", deleted.refunded());
        }
    }

    @Override
    public void pauseAll(boolean paused) {
        // Pauses or resumes all of the player's rules and reports how many changed.
        int rules = RuleStacks.setPausedAll(server(), self(), paused);
        say(paused ? "command.neroeconomy.rule.paused_all"
                : "command.neroeconomy.rule.resumed_all", rules);
    }

    @Override
    public void addRule(UUID requestId, RuleForm form, long limitPrice, long total) {
        // Rules added from the hub always settle through the vault.
        RuleOutcome added = RuleStacks.add(server(), self(), form.side(), form.tag(),
                form.target(), limitPrice, form.perDay(), total, "vault", requestId);
        if (!added.ok()) {
            say("command.neroeconomy.rule.refused",
                    Component.translatable(added.result().translationKey()));
            return;
        }
        TradeRule rule = added.rule();
        // Tag targets are shown with a leading "#"; item targets use the item's display name.
        Component target = rule.tag()
                ? Component.literal("#" + rule.target())
                : TradeMessages.itemName(rule.target());
        say(form.side() == RuleSide.BUY
                        ? "command.neroeconomy.rule.added_buy"
                        : "command.neroeconomy.rule.added_sell",
                TradeMessages.shortId(rule.id()), rule.perDay(), target,
                rule.limitPrice(), rule.total());
    }

    // ---- Wallet: my data ---------------------------------------------------------

    /** Counts of everything the economy stores about the player. */
    private List<DataPages.DataLine> dataLines() {
        // Builds the my-data view from counts and flags rather than contents; opt-out and waiting
        // credits are shown as 1 or 0.
        EconomyStore store = store();
        MinecraftServer server = server();
        EconomySavedData ledger = NeroEconomyCommon.CURRENCY_PROVIDER.activeData();
        List<DataPages.DataLine> lines = new ArrayList<>();
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.history",
                ledger.export(self()).transactions().size()));
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.opt_out",
                ledger.loggingOptOut(self()) ? 1L : 0L));
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.waiting",
                store.market().creditClaimTotal(self()) > 0 ? 1L : 0L));
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.vault",
                store.vault().stackCount(self())));
        // Sell and buy orders are added as longs so the sum is done in long arithmetic.
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.orders",
                (long) store.book().sellsOf(account()).size()
                        + store.book().buysOf(account()).size()));
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.rules",
                store.rules().count(account())));
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.shops",
                store.shopOwners().locationsOf(self()).size()));
        // Offers sent and received.
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.offers",
                (long) store.offers().sentBy(account()).size()
                        + store.offers().receivedBy(account()).size()));
        ObligationSavedData obligations = ObligationSavedData.get(server);
        // Jobs counted are those issued by the player plus those in jobs(null) whose claimant is
        // the player.
        long claimed = obligations.jobs(null).stream()
                .filter(job -> self().equals(job.claimantId())).count();
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.jobs",
                obligations.jobsIssuedBy(self()).size() + claimed));
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.auctions",
                obligations.auctionsBy(self()).size()));
        // Real and practice portfolios are counted separately.
        ExchangeViews.PortfolioView real = Investing.portfolio(server, self());
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.holdings",
                (long) real.holdings().size() + real.bonds().size()));
        ExchangeViews.PortfolioView practice = Investing.practicePortfolio(server, self());
        lines.add(new DataPages.DataLine("gui.neroeconomy.hub.data.practice",
                (long) practice.holdings().size() + practice.bonds().size()));
        return lines;
    }

    @Override
    public void myData(boolean shown) {
        // Switching the data view on or off restarts the wallet on page 0; openTab() also turns it
        // off.
        myData = shown;
        pages.put(HubTab.WALLET, 0);
    }

    // ---- Stock exchange -----------------------------------------------------------

    @Override
    public void investView(HubAction.InvestView view) {
        // Changing the invest view or the practice mode restarts the invest tab on page 0; the
        // invest helper keeps its own quote, which openTab() clears.
        invest.view(view);
        pages.put(HubTab.INVEST, 0);
    }

    @Override
    public void investPractice(boolean practice) {
        invest.practice(practice);
        pages.put(HubTab.INVEST, 0);
    }

    @Override
    public void investPick(HubPages.RowRef row) {
        // The remaining invest actions pass straight to the invest helper without touching session
        // state.
        invest.pick(row);
    }

    @Override
    public void investQuote(long credits) {
        invest.quote(credits);
    }

    @Override
    public void investBuy(UUID requestId, long credits) {
        invest.buy(requestId, credits);
    }

    @Override
    public void investSellQuote(HubPages.RowRef row, long units) {
        invest.sellQuote(row, units);
    }

    @Override
    public void investSell(UUID requestId, HubPages.RowRef row, long units, long acceptedGain) {
        invest.sell(requestId, row, units, acceptedGain);
    }

    @Override
    public void investRedeem(UUID requestId, HubPages.RowRef row) {
        invest.redeem(requestId, row);
    }

    @Override
    public void investReset(UUID requestId) {
        invest.reset(requestId);
    }

    // ---- Trade ---------------------------------------------------------------------

    @Override
    public void tradeView(HubAction.TradeView view) {
        // Changing the trade view restarts the trade tab on page 0; the offer actions below go
        // straight to the trade helper.
        trade.view(view);
        pages.put(HubTab.TRADE, 0);
    }

    @Override
    public void offerAccept(UUID requestId, HubPages.RowRef row) {
        trade.accept(requestId, row);
    }

    @Override
    public void offerDecline(HubPages.RowRef row) {
        trade.decline(row);
    }

    @Override
    public void offerCancel(HubPages.RowRef row) {
        trade.cancel(row);
    }

    @Override
    public void offerSend(UUID requestId, HubPages.RowRef row, OfferForm form) {
        // After sending an offer the trade tab returns to page 0.
        trade.send(requestId, row, form);
        pages.put(HubTab.TRADE, 0);
    }

    @Override
    public void offerMute(boolean mute) {
        trade.mute(mute);
    }

    @Override
    public void tradeRequest(String name) {
        trade.request(name);
    }

    // ---- Jobs ------------------------------------------------------------------------

    @Override
    public void jobsView(HubAction.JobsView view) {
        // Changing the jobs view or posting a job restarts the jobs tab on page 0; claim, release,
        // fulfil and cancel keep the current page.
        jobs.view(view);
        pages.put(HubTab.JOBS, 0);
    }

    @Override
    public void jobClaim(HubPages.RowRef row) {
        jobs.claim(row);
    }

    @Override
    public void jobRelease(HubPages.RowRef row) {
        jobs.release(row);
    }

    @Override
    public void jobFulfil(HubPages.RowRef row) {
        jobs.fulfil(row);
    }

    @Override
    public void jobCancel(HubPages.RowRef row) {
        jobs.cancel(row);
    }

    @Override
    public void jobPost(JobForm form, long payout) {
        jobs.post(form, payout);
        pages.put(HubTab.JOBS, 0);
    }

    // ---- Auctions -----------------------------------------------------------------------

    @Override
    public void auctionsView(HubAction.AuctionsView view) {
        // Changing the auctions view or creating an auction restarts the auctions tab on page 0;
        // bids and cancels keep the page.
        auctions.view(view);
        pages.put(HubTab.AUCTIONS, 0);
    }

    @Override
    public void auctionBid(HubPages.RowRef row, long amount) {
        auctions.bid(row, amount);
    }

    @Override
    public void auctionCancel(HubPages.RowRef row) {
        auctions.cancel(row);
    }

    @Override
    public void auctionCreate(int quantity, long minimumBid, int minutes, boolean interplanetary) {
        auctions.create(quantity, minimumBid, minutes, interplanetary);
        pages.put(HubTab.AUCTIONS, 0);
    }

    // ---- Shops ---------------------------------------------------------------------------

    @Override
    public void shopPrice(HubPages.RowRef row, long price) {
        // Shop actions go to the shop helper and keep the current shop page.
        shops.price(row, price);
    }

    @Override
    public void shopOpen(HubPages.RowRef row) {
        shops.open(row);
    }

    @Override
    public void shopMapListing(HubPages.RowRef row, boolean listed) {
        shops.mapListing(row, listed);
    }

    // ---- Admin ---------------------------------------------------------------------------

    @Override
    public void adminView(HubAction.AdminView view) {
        // Admin view changes and reload checks reset the admin page; because the admin signature
        // folds in this page, paging alone also changes the signature.
        adminTab.view(view);
        pages.put(HubTab.ADMIN, 0);
    }

    @Override
    public void adminSimStep(int steps) {
        adminTab.simStep(steps);
    }

    @Override
    public void adminMarketFreeze(boolean closed) {
        adminTab.marketFreeze(closed);
    }

    @Override
    public void adminReloadCheck() {
        adminTab.reloadCheck();
        pages.put(HubTab.ADMIN, 0);
    }

    @Override
    public void adminAcceptFresh() {
        adminTab.acceptFresh();
    }

    @Override
    public void adminTarget(String typed) {
        adminTab.target(typed);
    }

    @Override
    public void adminExport(HubPages.RowRef row) {
        adminTab.export(row);
    }

    @Override
    public void adminErase(HubPages.RowRef row) {
        adminTab.erase(row);
    }

    @Override
    public void adminGrant(HubPages.RowRef row, long amount) {
        // Grant, take and set share one helper call and differ only in the transaction type
        // passed.
        adminTab.credits(row, amount, TransactionType.ADMIN_GRANT);
    }

    @Override
    public void adminTake(HubPages.RowRef row, long amount) {
        adminTab.credits(row, amount, TransactionType.ADMIN_TAKE);
    }

    @Override
    public void adminSet(HubPages.RowRef row, long amount) {
        adminTab.credits(row, amount, TransactionType.ADMIN_SET);
    }
}
