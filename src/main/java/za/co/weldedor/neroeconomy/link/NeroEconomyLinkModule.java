/*
 * Exposes the economy to the shared link registry as read-only snapshot sections, remote actions
 * and pushed per-player events. Snapshot and action calls arrive on the caller's thread and are
 * moved onto the server thread by onServerThread, bounded at five seconds. Section reads are
 * charged to a query budget, and when the budget is spent the last cached response or a fixed
 * placeholder is returned. Actions pass an early gate and then a full gate on the server thread
 * before LinkActions.run. Balance changes, alerts and polled signatures feed the static trackers
 * that publishDue drains on the backend tick, and forget and reset clear all four per-player
 * stores together.
 */
package za.co.weldedor.neroeconomy.link;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.network.RateLimiter;
import za.co.weldedor.neroeconomy.platform.Services;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.vault.VaultStacks;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.economy.CurrencyEvents;
import za.co.weldedor.nerolandcore.link.LinkActionHandler;
import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.LinkModuleInfo;
import za.co.weldedor.nerolandcore.link.LinkSnapshotProvider;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;

/**
 * Shared Link adapter for NeroEconomy: read sections, remote actions and
 * live per-player events.
 *
 * <p>{@code balance} reads one player's account and recent history only.</p>
 */
public final class NeroEconomyLinkModule implements LinkSnapshotProvider, LinkActionHandler {
    public static final String MODULE_ID = "neroeconomy";
    public static final int SCHEMA_VERSION = 2;

    static final String BALANCE = "balance";
    static final String TRANSACTIONS = "transactions";
    static final String MARKET = "market";
    static final String SUMMARY = "summary";
    static final String ORDERS = "orders";
    static final String VAULT = "vault";
    static final String STOCKS = "stocks";
    static final String PORTFOLIO = "portfolio";
    static final String OFFERS = "offers";
    static final String JOBS = "jobs";
    static final String AUCTIONS = "auctions";
    static final String ALERTS = "alerts";
    /**
     * Snapshot requests for any section outside this list get an empty object; alerts are not a
     * section and only ever arrive as events.
     */
    static final List<String> SECTIONS = List.of(BALANCE, TRANSACTIONS, MARKET, SUMMARY,
            ORDERS, VAULT, STOCKS, PORTFOLIO, OFFERS, JOBS, AUCTIONS);

    /** Derived from {@link LinkActions#ALL} so the exported action list and the dispatch stay in step. */
    static final List<String> ACTIONS = LinkActions.ALL;
    static final List<String> TOPICS = List.of(BALANCE, ORDERS, OFFERS, PORTFOLIO, ALERTS);
    /**
     * Any other or missing job view falls back to "open" in jobView.
     */
    private static final List<String> JOB_VIEWS = List.of("open", "contracts", "deliveries", "bounties", "mine");
    /**
     * Market search text is cut to this many characters before it is stripped and normalised.
     */
    private static final int MAX_QUERY_LENGTH = 64;
    /**
     * A book request is carried in the query string as this prefix plus an item id, so it gets its
     * own variant key; a plain search can never start with it because its spaces become
     * underscores.
     */
    private static final String BOOK_VIEW = "book ";

    /** Bounded wait for a server-thread snapshot or action build. */
    private static final long MARSHAL_TIMEOUT_SECONDS = 5L;

    /** Last built response per player, section and variant. */
    private static final LinkSnapshotCache CACHE = new LinkSnapshotCache();
    /** Balance subscribers and the coalescing of balance events. */
    private static final BalancePulse PULSE = new BalancePulse();
    /** Live topics (orders, offers, portfolio, alerts) detected by polling signatures or marked by alerts. */
    private static final LinkTopics LIVE = new LinkTopics();
    /**
     * Per-player, per-action limiter that uses System::nanoTime as its clock.
     */
    private static final LinkActionLimits LIMITS = new LinkActionLimits(System::nanoTime);

    public static void register() {
        // One instance serves as both snapshot provider and action handler, described by a single
        // LinkModuleInfo.
        NeroEconomyLinkModule module = new NeroEconomyLinkModule();
        LinkModuleInfo info = new LinkModuleInfo(
                MODULE_ID, Services.PLATFORM.getModVersion(),
                SCHEMA_VERSION, SECTIONS, ACTIONS);

        NeroLinkRegistry.registerSnapshotProvider(module, info);
        NeroLinkRegistry.registerActionHandler(module, info);

        // Credits balance changes schedule a balance event for the player.
        CurrencyEvents.onChange(NeroEconomyLinkModule::onBalanceChange);

        // One hook for the ledger lifecycle: publish due events on the backend
        // tick and clear all per-player state on reset.
        NeroEconomyCommon.CURRENCY_PROVIDER.setLifecycleHooks(
                NeroEconomyLinkModule::publishDue, NeroEconomyLinkModule::reset);

        // Alerts feed the live topic path directly.
        EconomyAlerts.listen((player, kind) -> LIVE.mark(player, ALERTS, kind.id()));

        // Only the player id is used: erasure drops that player's cache entries, interest,
        // live-topic state and action limits.
        PlayerDataErasure.register((erasedServer, erasedPlayer) -> forget(erasedPlayer));
    }

    @Override
    public String moduleId() {
        return MODULE_ID;
    }

    @Override
    public int schemaVersion() {
        return SCHEMA_VERSION;
    }

    @Override
    public List<String> sections() {
        return SECTIONS;
    }

    @Override
    public List<String> actionIds() {
        return ACTIONS;
    }

    @Override
    public boolean allowOffline(String actionId) {
        // True only for ids in LinkActions.OFFLINE, so unknown ids return false.
        return LinkActions.OFFLINE.contains(actionId);
    }

    @Override
    public JsonObject snapshot(UUID playerId, String section, Map<String, String> params) {
        MinecraftServer server = serverOrNull();
        // Null ids, an unknown section or no bound server return an empty object without touching
        // the server thread.
        if (playerId == null || section == null || server == null || !SECTIONS.contains(section)) {
            return new JsonObject();
        }
        // A null map becomes an empty one, so section can call get and getOrDefault without null
        // checks.
        Map<String, String> safeParams = params == null ? Map.of() : params;
        // A failure or the five-second timeout yields an empty object instead of an exception.
        return onServerThread(server, () -> section(server, playerId, section, safeParams), new JsonObject());
    }

    // ------------------------------------------------------------------
    // Snapshot sections
    // ------------------------------------------------------------------

    private static JsonObject section(MinecraftServer server, UUID player, String section,
                                      Map<String, String> params) {
        // Every read marks the player as interested, and observe and LIVE.due use that interest to
        // decide whom to poll and push to.
        PULSE.interested(player, System.nanoTime());

        // These defaults stay in place for sections that take no parameters and still form part of
        // the variant key.
        String query = "";
        int page = 0;
        int cursor = 0;
        int limit = LinkPayloads.DEFAULT_PAGE_SIZE;
        if (MARKET.equals(section) && "book".equals(params.get("view"))) {
            // The book view ignores q and page; its key is the prefix plus LinkReads.itemId of the
            // item parameter.
            query = BOOK_VIEW + LinkReads.itemId(params.get("item"));
        } else if (MARKET.equals(section)) {
            query = params.getOrDefault("q", "");
            if (query == null) {
                query = "";
            }
            // Truncation comes before strip, so a 70-character query keeps its first 64 characters
            // and then loses any edge spaces.
            if (query.length() > MAX_QUERY_LENGTH) {
                query = query.substring(0, MAX_QUERY_LENGTH);
            }
            // For example, " iron ingot " becomes "iron_ingot".
            query = query.strip().replace(' ', '_');
            // The page is read through LinkPayloads.bounded with 0 as the default and 0 to 10_000
            // as the range.
            page = LinkPayloads.bounded(params.get("page"), 0, 0, 10_000);
        } else if (TRANSACTIONS.equals(section)) {
            cursor = LinkPayloads.bounded(params.get("cursor"), 0, 0, 1_000_000);
            limit = LinkPayloads.bounded(params.get("limit"), LinkPayloads.DEFAULT_PAGE_SIZE, 1,
                    LinkPayloads.MAX_PAGE_SIZE);
        } else if (JOBS.equals(section)) {
            query = jobView(params.get("view"));
        } else if (AUCTIONS.equals(section)) {
            // Any view other than "mine" becomes "all", so auctions have at most two cached
            // variants per player.
            query = "mine".equals(params.get("view")) ? "mine" : "all";
        }
        // The key lowercases and strips the query, so "Iron" and "iron" share a slot; page 2 of a
        // "iron_ingot" search gives "iron_ingot|2|0|" followed by DEFAULT_PAGE_SIZE.
        String variant = variant(query, page, cursor, limit);

        // Over the query budget no store is read: the cached response for this exact variant, or
        // else the placeholder, is wrapped by LinkPayloads.throttled.
        if (!IntentGuard.withinBudget(player, RateLimiter.Budget.QUERY)) {
            JsonObject last = CACHE.get(player, section, variant);
            return LinkPayloads.throttled(last != null ? last : placeholder(server, player, section, page, query));
        }

        // Balance, transactions and market are built here, and the remaining seven sections go
        // through schema2.
        JsonObject fresh = switch (section) {
            case BALANCE -> balance(player);
            case TRANSACTIONS -> transactions(player, cursor, limit);
            case MARKET -> query.startsWith(BOOK_VIEW)
                    ? LinkViews.book(LinkReads.book(server, query.substring(BOOK_VIEW.length())))
                    : market(server, player, query, page);
            default -> schema2(server, player, section, query);
        };
        // Only fully built responses are cached; a throttled response is never written back.
        CACHE.put(player, section, variant, fresh);
        return fresh;
    }

    private static String jobView(String asked) {
        return asked != null && JOB_VIEWS.contains(asked) ? asked : "open";
    }

    private static JsonObject schema2(MinecraftServer server, UUID player, String section, String view) {
        // The default arm covers AUCTIONS, which is the one validated section left once section
        // has handled the first three and the other six have their own arms.
        return switch (section) {
            case SUMMARY -> LinkViews.summary(LinkReads.summary(server, player));
            case ORDERS -> LinkViews.orders(LinkReads.orders(server, player));
            case VAULT -> LinkViews.vault(LinkReads.vault(server, player));
            case STOCKS -> LinkViews.stocks(LinkReads.stocks(server));
            case PORTFOLIO -> LinkViews.portfolio(LinkReads.portfolio(server, player));
            case OFFERS -> LinkViews.offers(LinkReads.offers(server, player));
            case JOBS -> LinkViews.jobs(LinkReads.jobs(server, player, view));
            default -> LinkViews.auctions(
                    LinkReads.auctions(server, player, server.getPlayerList().getPlayer(player), view));
        };
    }

    private static String variant(String query, int page, int cursor, int limit) {
        // With an empty query, page 0, cursor 0 and the default limit the key is "|0|0|" plus
        // DEFAULT_PAGE_SIZE, the same key publishDue uses when it caches pushed payloads.
        return query.toLowerCase(Locale.ROOT).strip() + '|' + page + '|' + cursor + '|' + limit;
    }

    /**
     * The fixed empty shape for a section, used when a throttled request has
     * no cached response to fall back on.
     */
    private static JsonObject placeholder(MinecraftServer server, UUID player, String section, int page,
                                          String view) {
        // Every arm stamps the same asOf.
        long asOf = wallNow();
        return switch (section) {
            // An empty list with cursor 0 and limit 1.
            case TRANSACTIONS -> LinkPayloads.transactions(List.of(), 0, 1, asOf);
            // The book placeholder keeps the requested item id, and the search placeholder keeps
            // the requested page with the page size of 25 that market uses.
            case MARKET -> view.startsWith(BOOK_VIEW)
                    ? LinkViews.book(new LinkViews.ItemBook(
                    view.substring(BOOK_VIEW.length()), "", List.of(), List.of(), asOf))
                    : LinkPayloads.market(List.of(), List.of(), page, 25, 0, 0, asOf);
            case ORDERS -> LinkViews.orders(new LinkViews.Orders(List.of(), List.of(), List.of(), List.of(),
                    EconomyConfig.MAX_RULES_PER_PLAYER.get(), 0L, EconomyConfig.RULE_DAILY_VALUE_CAP.get(),
                    false, asOf));
            // The vault placeholder still reports the stack cap, whether the player is online and
            // the live actions available to them.
            case VAULT -> {
                ServerPlayer online = server.getPlayerList().getPlayer(player);
                yield LinkViews.vault(new LinkViews.VaultView(List.of(), 0, VaultStacks.cap(),
                        online != null, LinkReads.liveVaultActions(online), asOf));
            }
            case STOCKS -> LinkViews.stocks(LinkReads.noStocks(asOf));
            case PORTFOLIO -> {
                // One empty Book is reused for both arguments of the portfolio.
                LinkViews.Book empty = new LinkViews.Book(List.of(), List.of(), 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 100, false, 0, false);
                yield LinkViews.portfolio(new LinkViews.Portfolio(empty, empty, asOf));
            }
            case OFFERS -> LinkViews.offers(new LinkViews.Offers(List.of(), List.of(), false,
                    EconomyConfig.MAX_OFFERS_PER_PLAYER.get(), asOf));
            case JOBS -> LinkViews.jobs(new LinkViews.Jobs(view, List.of(), 0,
                    EconomyConfig.MAX_JOBS_PER_PLAYER.get(), asOf));
            case AUCTIONS -> LinkViews.auctions(new LinkViews.Auctions(view, List.of(), asOf));
            default -> {
                // The default arm gives a balance payload with the current balance, or 0 when no
                // saved data is bound, and no history.
                EconomySavedData data = dataOrNull();
                yield LinkPayloads.balance(
                        NeroEconomyCommon.CREDITS.id().toString(),
                        data == null ? 0L : data.getBalance(player, NeroEconomyCommon.CREDITS),
                        List.of(),
                        asOf);
            }
        };
    }

    /** Our credits balance plus the small recent preview, never a global ledger dump. */
    static JsonObject balance(UUID player) {
        // Without bound data only the currency id is returned; otherwise the preview is capped at
        // 20 history rows.
        EconomySavedData data = dataOrNull();
        if (data == null) {
            JsonObject out = new JsonObject();
            out.addProperty("currency", NeroEconomyCommon.CREDITS.id().toString());
            return out;
        }
        return LinkPayloads.balance(
                NeroEconomyCommon.CREDITS.id().toString(),
                data.getBalance(player, NeroEconomyCommon.CREDITS),
                entries(data, player, 20),
                wallNow());
    }

    /** One player's ledger history, paged by cursor and limit. */
    private static JsonObject transactions(UUID player, int cursor, int limit) {
        EconomySavedData data = dataOrNull();
        // Up to the configured per-player history limit is loaded, and LinkPayloads.transactions
        // then applies cursor and limit to it.
        List<LinkPayloads.Entry> rows = data == null
                ? List.of()
                : entries(data, player, EconomyConfig.HISTORY_LIMIT_PER_PLAYER.get());
        return LinkPayloads.transactions(rows, cursor, limit, wallNow());
    }

    private static List<LinkPayloads.Entry> entries(EconomySavedData data, UUID player, int limit) {
        // Each entry carries both the raw ledger timestamp and its wall-clock conversion from the
        // currency provider.
        return data.subjectHistory(player, limit).stream()
                .map(row -> new LinkPayloads.Entry(
                        row.type(),
                        row.amount(),
                        row.incoming(),
                        row.currency(),
                        row.timestamp(),
                        NeroEconomyCommon.CURRENCY_PROVIDER.toWallMillis(row.timestamp())))
                .toList();
    }

    private static JsonObject market(MinecraftServer server, UUID player, String query, int page) {
        // Pages are fixed at 25 rows, and the search time comes from the currency provider's
        // clock.
        MarketSavedData.SearchPage found = MarketSavedData.get(server).searchPage(
                query, page, 25, NeroEconomyCommon.CURRENCY_PROVIDER.now(), false, true);
        // Listing prices come from buyerUnitPrice for this player, and the own flag is set when
        // the player is the seller.
        List<LinkPayloads.Row> listings = found.listings().stream()
                .map(listing -> new LinkPayloads.Row(
                        listing.listingId().toString(),
                        listing.itemId().toString(),
                        LinkReads.itemName(listing.stock()),
                        listing.availableQuantity(),
                        MarketSavedData.buyerUnitPrice(listing, player),
                        listing.seller().equals(player),
                        MarketSavedData.pristine(listing.stock())))
                .toList();
        // Buy offers use their own unit price and are always marked pristine; the own flag is set
        // when the player is the buyer.
        List<LinkPayloads.Row> offers = found.buyOffers().stream()
                .map(offer -> new LinkPayloads.Row(
                        offer.offerId().toString(),
                        offer.itemId().toString(),
                        LinkReads.itemName(offer.itemId().toString()),
                        offer.remaining(),
                        offer.unitPrice(),
                        offer.buyer().equals(player),
                        true))
                .toList();
        return LinkPayloads.market(listings, offers, page, 25,
                found.listingTotal(), found.buyOfferTotal(), wallNow());
    }

    // ------------------------------------------------------------------
    // Action dispatch
    // ------------------------------------------------------------------

    @Override
    public LinkActionResult execute(UUID playerId, String actionId, JsonObject params) {
        // The trade switch and freeze state are checked on the caller's thread, before any
        // marshalling; act checks them again on the server thread.
        LinkGate.Refusal early = LinkGate.early(
                actionId, EconomyConfig.REMOTE_TRADE_ENABLED.get(), EconomyHealth.frozen());
        if (early != LinkGate.Refusal.NONE) {
            return LinkGate.result(early);
        }

        MinecraftServer server = serverOrNull();
        if (server == null || playerId == null) {
            return LinkActions.invalid(LinkText.get("link.neroeconomy.no_server"));
        }

        // A null params object becomes an empty one for the action builders.
        JsonObject safeParams = params == null ? new JsonObject() : params;
        // A failed or timed-out marshal is reported as an INTERNAL error.
        return onServerThread(server,
                () -> act(server, playerId, actionId, safeParams),
                LinkActionResult.error(
                        LinkActionResult.Error.INTERNAL,
                        LinkText.get("link.neroeconomy.action_failed")));
    }

    /** Builds the action call for this player on the server thread and runs it. */
    private static LinkActionResult act(MinecraftServer server, UUID playerId, String actionId,
                                        JsonObject params) {
        // The request id comes from params, and a missing id is passed to the gate as a refusal
        // input.
        UUID request = LinkPayloads.requestId(params);
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        EconomyStore store = EconomyStore.get(server);
        // balance is handed to the Call as its balance payload builder.
        return act(actionId, new LinkActions.Call(server, store, Trading.env(store),
                LinkActions.Players.of(server), playerId, online, params, request,
                NeroEconomyLinkModule::balance));
    }

    /**
     * The action pipeline: {@link LinkGate} decides from the trade switch, the
     * freeze state, the player's value budget and per-action limit, the
     * presence of a request id, whether the player is online and whether the
     * market is closed; only then does the action run.
     */
    static LinkActionResult act(String actionId, LinkActions.Call call) {
        UUID playerId = call.player();
        // Running an action also marks the player as interested in live events.
        PULSE.interested(playerId, System.nanoTime());
        boolean budget = IntentGuard.withinBudget(playerId, RateLimiter.Budget.VALUE);
        // tryAcquire is only called when the value budget passes, so a budget refusal takes no
        // per-action slot.
        boolean actionLimit = budget && LIMITS.tryAcquire(playerId, actionId);

        LinkGate.Refusal refusal = LinkGate.check(new LinkGate.Request(
                actionId,
                EconomyConfig.REMOTE_TRADE_ENABLED.get(),
                EconomyHealth.frozen(),
                budget,
                actionLimit,
                call.request() != null,
                call.online() != null,
                call.store().marketClosed()));
        // Any refusal from the gate returns before LinkActions.run is reached.
        if (refusal != LinkGate.Refusal.NONE) {
            return LinkGate.result(refusal);
        }

        try {
            // Runtime exceptions become an INTERNAL error, and only the exception class name is
            // logged.
            return LinkActions.run(actionId, call);
        } catch (RuntimeException failure) {
            // Unexpected failures are reported as a generic internal error.
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] A Link action failed unexpectedly ({}).",
                    failure.getClass().getName());
            return LinkActionResult.error(
                    LinkActionResult.Error.INTERNAL,
                    LinkText.get("link.neroeconomy.action_failed"));
        }
    }

    // ------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------

    private static void onBalanceChange(CurrencyEvents.BalanceChange change) {
        try {
            // Null events, changes that leave the balance the same and currencies other than
            // credits schedule nothing.
            if (change == null || change.player() == null
                    || change.oldBalance() == change.newBalance()
                    || !NeroEconomyCommon.CREDITS.equals(change.currency())) {
                return;
            }
            // Only a pending mark with its time is recorded here; the payload is built later in
            // publishDue.
            PULSE.changed(change.player(), System.nanoTime());
        } catch (RuntimeException ignored) {
            // Link must never affect ledger writes.
        }
    }

    /**
     * The backend lifecycle tick: publishes due balance events, then runs the
     * observation pass and publishes due live topics.
     */
    private static void publishDue() {
        // With no saved data bound, nothing is published and no observation runs.
        if (dataOrNull() == null) {
            return;
        }
        long now = System.nanoTime();
        if (PULSE.hasPending()) {
            // Each due player gets a fresh balance payload, cached under the default variant so
            // throttled reads see it, and then published.
            for (UUID player : PULSE.due(now)) {
                JsonObject payload = balance(player);
                CACHE.put(player, BALANCE, variant("", 0, 0, LinkPayloads.DEFAULT_PAGE_SIZE), payload);
                NeroLinkRegistry.eventBus().publish(LinkEvent.forPlayer(MODULE_ID, BALANCE, player, payload));
            }
        }

        // Balance events above do not need the server; observation and topic payloads below do.
        MinecraftServer server = serverOrNull();
        if (server == null) {
            return;
        }
        // Failures while observing or building topics are only logged at debug level, and the
        // balance events already published stand.
        try {
            observe(server, now);
            if (!LIVE.hasPending()) {
                return;
            }
            // Only players still interested by PULSE receive due topics.
            for (LinkTopics.Due due : LIVE.due(now, PULSE::isInterested)) {
                JsonObject payload = topic(server, due);
                // Alert notices are not a section view, so only state topics
                // refill the cache.
                if (!ALERTS.equals(due.topic())) {
                    CACHE.put(due.player(), due.topic(), variant("", 0, 0, LinkPayloads.DEFAULT_PAGE_SIZE), payload);
                }
                NeroLinkRegistry.eventBus().publish(
                        LinkEvent.forPlayer(MODULE_ID, due.topic(), due.player(), payload));
            }
        } catch (RuntimeException failure) {
            NeroEconomyCommon.LOGGER.debug(
                    "[NeroEconomy] A Link event could not be built ({}).", failure.getClass().getName());
        }
    }

    /**
     * Compares the live topic signatures for every interested player whose
     * check is due. Skipped while the economy is frozen.
     */
    private static void observe(MinecraftServer server, long now) {
        // While frozen no new changes are detected, but topics already pending in LIVE are still
        // published by publishDue.
        if (EconomyHealth.frozen()) {
            return;
        }
        EconomyStore store = EconomyStore.get(server);
        for (UUID player : PULSE.interestedNow(now)) {
            // LIVE.checkDue limits how often each player's signatures are recomputed.
            if (!LIVE.checkDue(player, now)) {
                continue;
            }
            // Each signature is compared by LIVE with the last one seen for that topic, which
            // decides whether a push becomes due.
            LIVE.observe(player, ORDERS, LinkSignatures.orders(store, player), now);
            LIVE.observe(player, OFFERS, LinkSignatures.offers(store, player), now);
            LIVE.observe(player, PORTFOLIO, LinkSignatures.portfolio(server, player), now);
        }
    }

    private static JsonObject topic(MinecraftServer server, LinkTopics.Due due) {
        return switch (due.topic()) {
            case ORDERS -> LinkViews.orders(LinkReads.orders(server, due.player()));
            case OFFERS -> LinkViews.offers(LinkReads.offers(server, due.player()));
            case PORTFOLIO -> LinkViews.portfolio(LinkReads.portfolio(server, due.player()));
            // The default arm serves ALERTS and turns the alert kind held in detail into a notice.
            default -> LinkViews.alert(due.detail(), wallNow());
        };
    }

    /**
     * Drops the player from all four per-player stores; reset does the same for everyone.
     */
    static void forget(UUID player) {
        CACHE.forget(player);
        PULSE.forget(player);
        LIVE.forget(player);
        LIMITS.forget(player);
    }

    private static void reset() {
        CACHE.clear();
        PULSE.clear();
        LIVE.clear();
        LIMITS.clear();
    }

    /** Wall-clock timestamp for payloads. */
    private static long wallNow() {
        return LinkReads.wallNow();
    }

    // ------------------------------------------------------------------
    // Plumbing
    // ------------------------------------------------------------------

    /**
     * Runs a snapshot/action build on the server thread. When already on it the
     * task runs inline, otherwise it is marshalled with a bounded wait. On any
     * failure or a stopped server the {@code fallback} is returned.
     */
    private static <T> T onServerThread(MinecraftServer server, Supplier<T> task, T fallback) {
        try {
            // On the server thread the task runs inline, because blocking on a submitted task
            // there would wait on the very queue that thread drains.
            if (server.isSameThread()) {
                return task.get();
            }
            if (server.isStopped()) {
                return fallback;
            }
            // After five seconds a TimeoutException returns the fallback, and the submitted task
            // is not cancelled, so it may still run later.
            return server.submit(task).get(MARSHAL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            return fallback;
        } catch (ExecutionException | TimeoutException | RuntimeException failure) {
            NeroEconomyCommon.LOGGER.warn(
                    "[NeroEconomy] A Link request failed ({}).", failure.getClass().getName());
            return fallback;
        }
    }

    private static MinecraftServer serverOrNull() {
        // An IllegalStateException from the provider is read as no active server; activeData in
        // dataOrNull is handled the same way.
        try {
            return NeroEconomyCommon.CURRENCY_PROVIDER.activeServer();
        } catch (IllegalStateException unbound) {
            return null;
        }
    }

    private static EconomySavedData dataOrNull() {
        try {
            return NeroEconomyCommon.CURRENCY_PROVIDER.activeData();
        } catch (IllegalStateException unbound) {
            return null;
        }
    }
}
