package za.co.weldedor.neroeconomy.sibling;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.EconomyEvents;
import za.co.weldedor.neroeconomy.api.ExchangeApi;
import za.co.weldedor.neroeconomy.api.MarketShocks;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.house.HouseSection;
import za.co.weldedor.neroeconomy.platform.Services;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * NeroEconomy's threshold channels and milestone gate — the ways the economy
 * can trip something else, and the way something else can trip back.
 *
 * <p>The channels fire on <em>transitions</em>, never on state: a reserve that
 * lingers below its alert line does not re-alert on every sweep. {@code ThresholdWatch}
 * owns that rule — an edge once when a condition changes, silence otherwise.
 */
public final class EconomyChannels {

    /** Treasury reserve crossing its configured alert line. */
    public static final Identifier RESERVE = id("reserve");
    /** A house's stock crossing zero. */
    public static final Identifier HOUSE_STOCK = id("house_stock");
    /** A market shock starting or ending. */
    public static final Identifier MARKET_SHOCK = id("market_shock");
    /**
     * A sector index crossing one of the configured bands above or below its
     * day open, in either direction.
     */
    public static final Identifier SECTOR_INDEX = id("sector_index");

    /** Ticks between pending-gate checks. */
    private static final int GATE_TICKS = 20;

    /**
     * Each watch keys its own observations, so each channel's transitions are tracked apart from
     * the others.
     */
    private static final ThresholdWatch RESERVE_WATCH = new ThresholdWatch();
    private static final ThresholdWatch STOCK_WATCH = new ThresholdWatch();
    private static final ThresholdWatch SECTOR_WATCH = new ThresholdWatch();

    private static int gateCountdown;

    private static boolean initialised;
    // The parsed SHOCK_SOURCES allowlist, cached against the raw config text so it
    // is not re-parsed on every crossing. Volatile, because a crossing can land on
    // any thread.
    private static volatile String sourcesText;
    private static volatile Set<String> sources = Set.of();

    private EconomyChannels() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neroeconomy", path);
    }

    /** Wire the event feeds the milestones read. Runs once. */
    public static synchronized void init() {
        // Guarded and synchronized so the listeners register only once. A second call would
        // double-count every sale.
        if (initialised) return;
        initialised = true;
        ThresholdEvents.onCrossing(EconomyChannels::onCrossing);
        EconomyEventBus.SOLD.add(event -> {
            final EconomyStore store = liveStore();
            if (store == null) return;
            store.milestones().countSale(event.seller());
            if (event.venue() == EconomyEvents.Venue.HOUSE) {
                store.milestones().countEarned(event.seller(), MilestoneSection.saleValue(event.quantity(), event.unitPrice()));
            }
        });
        EconomyEventBus.BOUGHT.add(event -> {
            final EconomyStore store = liveStore();
            if (store != null) store.milestones().earn(event.buyer(), MilestoneSection.Milestone.FIRST_PURCHASE);
        });
    }

    /**
     * The store the economy is currently trading from — or {@code null} while
     * there is no server or the economy is frozen, so no milestone is written
     * during a freeze.
     */
    private static EconomyStore liveStore() {
        final MinecraftServer server = NeroEconomyCommon.CURRENCY_PROVIDER.serverOrNull();
        // A null result makes both listeners drop the event, so sales during a freeze are never
        // counted later.
        if (server == null || EconomyHealth.frozen()) return null;
        return EconomyStore.get(server);
    }

    /** Mark a milestone earned when the trigger is not already a store event. */
    public static void earn(MinecraftServer server, UUID player, MilestoneSection.Milestone milestone) {
        if (server == null || player == null || EconomyHealth.frozen()) return;
        EconomyStore.get(server).milestones().earn(player, milestone);
    }

    /** Open pending {@link ProgressionGates} (~once a second). */
    public static void tick(MinecraftServer server) {
        // The countdown starts at 0, so the first tick after start or clear runs at once. After
        // that it runs every GATE_TICKS ticks: it is set to 20, the next 19 ticks bring it down to
        // 1, and the 20th reaches 0.
        if (server == null || --gateCountdown > 0) return;
        gateCountdown = GATE_TICKS;
        // A freeze stops the gate feed too.
        if (EconomyHealth.frozen()) return;
        final var milestones = EconomyStore.get(server).milestones();
        if (!milestones.hasPending()) return;
        // pendingPlayers and pending return fresh lists, so opened can rewrite rows during this
        // loop.
        for (final UUID player : milestones.pendingPlayers()) {
            for (final MilestoneSection.Milestone milestone : milestones.pending(player)) {
                try {
                    ProgressionGates.open(server, player, id(milestone.id()));
                } catch (final RuntimeException | LinkageError failure) {
                    NeroEconomyCommon.LOGGER.debug("[NeroEconomy] A milestone gate could not be opened ({}).", failure.getClass().getName());
                }
                // The milestone leaves the queue even when opening its gate threw, so a failing
                // gate is not retried every second.
                milestones.opened(player, milestone);
            }
        }
    }

    /**
     * Sweep the channels that are <em>states</em> rather than events: reserve
     * solvency, the houses' stock and, when the exchange is on, the sector
     * index bands. A sweep that finds nothing changed publishes nothing.
     */
    public static void sweep(MinecraftServer server) {
        if (server == null) return;
        // A frozen world's channels stay silent.
        if (EconomyHealth.frozen()) return;
        final EconomyStore store = EconomyStore.get(server);
        final long solvencyLine = EconomyConfig.RESERVE_ALERT_LOW.get();
        final long reserve = store.ledger().balance(SystemAccountId.RESERVE);
        // Per the class rule, a null result means no transition. Otherwise it is the new state:
        // true once the reserve is at or above the line, false once it falls below.
        final Boolean reserveEdge = RESERVE_WATCH.observe("world", reserve >= solvencyLine);
        if (reserveEdge != null) {
            publish(RESERVE, "world", reserve, solvencyLine, reserveEdge);
        }
        for (final HouseSection.Position position : store.houses().positions()) {
            // A house is watched per position key. The edge is true when its stock becomes
            // positive and false when it reaches zero.
            final Boolean edge = STOCK_WATCH.observe(position.key(), position.held() > 0L);
            if (edge != null) {
                publish(HOUSE_STOCK, position.key(), position.held(), 0L, edge);
            }
        }
        // The sector index, only when the exchange is on.
        if (ExchangeApi.enabled()) {
            // Bands are re-read from config on every sweep, so a config change applies at the next
            // sweep.
            final List<Integer> bands = Sectors.parseBands(EconomyConfig.SECTOR_BANDS.get());
            for (final ExchangeApi.SectorQuote quote : ExchangeApi.sectors(server)) {
                for (final int band : bands) {
                    final long upper = Sectors.bandLevel(quote.dayOpenCents(), band, true);
                    final long lower = Sectors.bandLevel(quote.dayOpenCents(), band, false);
                    // The upper and lower band of each sector are watched under separate keys.
                    final Boolean above = SECTOR_WATCH.observe(quote.sector() + "/+" + band, quote.indexCents() >= upper);
                    if (above != null) publish(SECTOR_INDEX, quote.sector(), quote.indexCents(), upper, above);
                    final Boolean below = SECTOR_WATCH.observe(quote.sector() + "/-" + band, quote.indexCents() > lower);
                    if (below != null) publish(SECTOR_INDEX, quote.sector(), quote.indexCents(), lower, below);
                }
            }
        }
    }

    /** Forget observations and reset the gate countdown. */
    public static void clear() {
        RESERVE_WATCH.clear();
        STOCK_WATCH.clear();
        SECTOR_WATCH.clear();
        // Resetting to 0 makes the next tick check gates at once rather than waiting a full
        // interval.
        gateCountdown = 0;
    }

    /** Publish a market shock starting; the multiplier is sent in thousandths. */
    public static void shockStarted(String key, double multiplier) {
        // Sent in thousandths with a threshold of 1,000, so 1.25 goes out as 1250. rising is
        // always true here.
        publish(MARKET_SHOCK, key, Math.round(multiplier * 1000), 1_000, true);
    }

    /** Publish a market shock clearing. */
    public static void shockEnded(String key) {
        // A clear reports the neutral 1,000 against 1,000 with rising false.
        publish(MARKET_SHOCK, key, 1_000, 1_000, false);
    }

    // --- Market-shock request surface --------------------------------------------
    //
    // Another mod asks the economy to start or clear a shock by crossing the
    // market_shock_request channel; this class is the receiver.

    /**
     * A threshold channel was crossed. Only {@code market_shock_request} is acted
     * on: the request is decoded and checked by {@link ShockRequests#decode}, then
     * applied, cleared or logged as ignored.
     */
    static void onCrossing(ThresholdEvents.ThresholdCrossing crossing) {
        if (crossing == null || crossing.channel() == null) return;
        if (!"market_shock_request".equals(crossing.channel().getPath())) return;
        final String rawSources = EconomyConfig.SHOCK_SOURCES.get();
        // sources is written before sourcesText. A thread that reads the new text through the
        // volatile field therefore also sees the new set.
        if (!Objects.equals(rawSources, sourcesText)) {
            sources = Set.copyOf(ShockRequests.parseSources(rawSources));
            sourcesText = rawSources;
        }
        final ShockRequests.Decision request = ShockRequests.decode(
                crossing.channel().getNamespace(), crossing.channel().getPath(),
                crossing.scope(), crossing.value(), crossing.threshold(), crossing.rising(),
                sources,
                modId -> Services.PLATFORM.isModLoaded(modId),
                EconomyConfig.SHOCK_MAX_MINUTES.get(),
                MarketShocks.activeCount(),
                EconomyConfig.MAX_ACTIVE_SHOCKS.get(),
                crossing.scope() != null
                        && MarketShocks.active(crossing.scope()));
        try {
            switch (request.kind()) {
                case APPLY -> MarketShocks.applyShock(
                        request.key(), request.multiplier(), Duration.ofMinutes(request.minutes()));
                case CLEAR -> MarketShocks.clearShock(request.key());
                case IGNORE -> NeroEconomyCommon.LOGGER.debug(
                        "[NeroEconomy] A shock request was ignored ({}).", request.why());
                default -> { }
            }
        } catch (final IllegalArgumentException malformed) {
            NeroEconomyCommon.LOGGER.debug("[NeroEconomy] A shock request was ignored (malformed).");
        }
    }

    /** Fire a crossing; a listener that throws is logged, not propagated. */
    static void publish(Identifier channel, String scope, long value, long threshold, boolean rising) {
        try {
            // Threshold listeners belong to other mods, so their failures are logged at debug and
            // never reach the economy.
            ThresholdEvents.fire("neroeconomy", new ThresholdEvents.ThresholdCrossing(channel, scope, value, threshold, rising));
        } catch (final RuntimeException | LinkageError failure) {
            NeroEconomyCommon.LOGGER.debug("[NeroEconomy] A threshold listener threw ({}).", failure.getClass().getName());
        }
    }
}
