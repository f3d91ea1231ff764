/*
 * Connects the shared currency contract to one server's ledger, and drives that server's periodic
 * economy work. `bind`, `tick` and `unbind` fix which server and ledger are active: `tick` does
 * nothing for any other server, and every ledger call returns a neutral result while unbound. A
 * typed request is stored as a `TypedCall` in the per-thread `pending` slot before `CurrencyApi`
 * is called. The `deposit`, `withdraw` or `transfer` override then takes it out, applies it and
 * writes the `LedgerResult` back, so the caller gets the ledger's real outcome while other mods'
 * listeners still see an ordinary credit movement. A refusal caused by locked opening credits is
 * retried once after vesting the payers who are due.
 */
package za.co.weldedor.neroeconomy.economy;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.MarketShocks;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.command.GalleryBuilder;
import za.co.weldedor.neroeconomy.commodity.CommodityData;
import za.co.weldedor.neroeconomy.data.LedgerExportFiles;
import za.co.weldedor.neroeconomy.direct.DirectTrades;
import za.co.weldedor.neroeconomy.exchange.Investing;
import za.co.weldedor.neroeconomy.house.Houses;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.shop.ShopOwnershipState;
import za.co.weldedor.neroeconomy.shop.ShopSweep;
import za.co.weldedor.neroeconomy.sibling.CallerRegistry;
import za.co.weldedor.neroeconomy.sibling.EconomyChannels;
import za.co.weldedor.neroeconomy.sibling.EconomyEventBus;
import za.co.weldedor.neroeconomy.sibling.SiblingPayments;
import za.co.weldedor.neroeconomy.simulation.Simulation;
import za.co.weldedor.neroeconomy.telemetry.NeroEconomyTelemetry;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.trader.AutoTraders;
import za.co.weldedor.nerolandcore.economy.Currency;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;
import za.co.weldedor.nerolandcore.economy.CurrencyProvider;

/**
 * Binds WeldeDorCore's generic currency contract to the active world's ledger. The contract has
 * no type/origin fields, so a typed call is staged in a thread-local around one CurrencyApi call
 * and picked up by the matching provider method.
 */
public final class ServerCurrencyProvider implements CurrencyProvider {
    /**
     * The periodic sweep runs every 600 ticks, half of `TICKS_PER_MINUTE`.
     */
    private static final int MARKET_SWEEP_TICKS = 600;

    /**
     * Turns the play-time statistic, counted in ticks, into whole minutes by integer division; for
     * example 3000 ticks gives 2 minutes.
     */
    private static final long TICKS_PER_MINUTE = 1200L;

    /**
     * Null while no server is bound; readers copy it into a local before testing, so one method
     * never sees two different ledgers.
     */
    private volatile EconomySavedData active;

    /**
     * Compared by identity in `tick`, `unbind` and `refresh`, so calls naming any other server are
     * ignored.
     */
    private volatile MinecraftServer server;

    /**
     * A staged request; the first non-null of `plan`, then `budget`, then `type` alone picks the
     * branch the provider methods take. `result` stays null when no provider method picked the
     * request up.
     */
    private static final class TypedCall {
        private final TransactionType type;
        private final BudgetKind budget;
        private final LedgerPlan plan;
        private final String origin;
        private LedgerResult result;

        private TypedCall(TransactionType type, BudgetKind budget, LedgerPlan plan) {
            this(type, budget, plan, "");
        }

        private TypedCall(TransactionType type, BudgetKind budget, LedgerPlan plan, String origin) {
            this.type = type;
            this.budget = budget;
            this.plan = plan;
            // A null origin is stored as the empty string, so the ledger is always handed a
            // non-null origin.
            this.origin = origin == null ? "" : origin;
        }
    }

    /**
     * Per-thread, so a staged request is only seen by a provider method running on the thread that
     * staged it.
     */
    private final ThreadLocal<TypedCall> pending = new ThreadLocal<>();

    /**
     * Limits the telemetry report for calls made while unbound to one per binding; `bind` resets
     * it.
     */
    private final AtomicBoolean unboundReported = new AtomicBoolean();

    /**
     * Limits the warning and telemetry for listener failures to one per binding; `bind` resets it.
     */
    private final AtomicBoolean listenerFailureReported = new AtomicBoolean();

    private volatile Runnable tickHook;

    private volatile Runnable unbindHook;

    /** Ticks left until the next periodic sweep. */
    private int marketSweepCountdown;

    /**
     * Serialised with `unbind` and `refresh`. The ledger is loaded before any sweep, and expired
     * data is purged only when the economy is not frozen. Ledger exports are purged by wall time
     * even while frozen. A failure to read commodity data is only logged, so binding still
     * completes.
     */
    public synchronized void bind(MinecraftServer nextServer) {
        if (nextServer == null) {
            throw new IllegalArgumentException("server");
        }
        server = nextServer;
        CallerRegistry.GAME.close();
        active = EconomySavedData.get(nextServer);
        long now = active.now();
        if (!EconomyHealth.frozen()) {
            active.purgeExpired(now);
            active.topUpReserve();
            sweepMarket(nextServer, now);
        }
        LedgerExportFiles.purgeExpired(nextServer, System.currentTimeMillis());
        // Restarts the countdown, so the first periodic sweep after binding comes a full interval
        // later.
        marketSweepCountdown = MARKET_SWEEP_TICKS;
        try {
            CommodityData.forServer(nextServer);
        } catch (RuntimeException | LinkageError loadFailure) {
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] The commodity data could not be read at start-up ({}).", loadFailure.getClass().getName());
        }
        unboundReported.set(false);
        listenerFailureReported.set(false);
    }

    /**
     * Runs obligations and the per-tick systems every tick, and the heavier sweeps once per
     * interval. Queued economy events are drained after those systems have run. The hook runs
     * last.
     */
    public void tick(MinecraftServer currentServer) {
        if (server != currentServer) {
            return;
        }
        if (EconomyHealth.frozen()) {
            // A frozen ledger skips all economy work; only the lifecycle hook still runs.
            runHook(tickHook);
            return;
        }
        long now = now();
        ObligationSavedData.get(currentServer).tick(currentServer, now);
        // Pre-decrement: from 600 the sweep fires on the 600th tick, then the countdown is reset
        // to 600.
        if (--marketSweepCountdown <= 0) {
            marketSweepCountdown = MARKET_SWEEP_TICKS;
            sweepMarket(currentServer, now);
            sweepVesting(currentServer);
            EconomyChannels.sweep(currentServer);
            // The goods sweep is given wall-clock time, unlike the other sweeps, which get the
            // economy clock.
            EconomyStore.get(currentServer).goods().sweepIfDue(System.currentTimeMillis());
            refreshBackups(currentServer);
        }
        Simulation.tick(currentServer, now);
        Trading.tick(currentServer);
        Houses.tick(currentServer);
        DirectTrades.tick(currentServer);
        GalleryBuilder.tick(currentServer);
        EconomyEventBus.drain();
        EconomyChannels.tick(currentServer);
        runHook(tickHook);
    }

    /**
     * Has an effect only for the server that is bound. It drops the ledger first, so concurrent
     * ledger calls see it as unbound while the static subsystem state is being cleared. The unbind
     * hook runs last.
     */
    public synchronized void unbind(MinecraftServer stoppedServer) {
        if (server == stoppedServer) {
            active = null;
            server = null;
            EconomyStore.close(stoppedServer);
            MarketShocks.clear();
            EconomyAlerts.clear();
            IntentGuard.clear();
            DirectTrades.clear();
            GalleryBuilder.reset();
            Investing.clear();
            SiblingPayments.clear();
            EconomyEventBus.clearPending();
            EconomyChannels.clear();
            Simulation.reset();
            runHook(unbindHook);
        }
    }

    /** Sets the hooks run at the end of each bound tick and after unbinding. */
    public void setLifecycleHooks(Runnable onTick, Runnable onUnbind) {
        tickHook = onTick;
        unbindHook = onUnbind;
    }

    /**
     * A failing hook is logged at debug level and swallowed, so it cannot abort a tick or an
     * unbind.
     */
    private static void runHook(Runnable hook) {
        if (hook == null) {
            return;
        }
        try {
            hook.run();
        } catch (RuntimeException hookFailure) {
            NeroEconomyCommon.LOGGER.debug("[NeroEconomy] A lifecycle hook failed ({}).", hookFailure.getClass().getName());
        }
    }

    /** The bound ledger's clock, or wall time when no ledger is bound. */
    public long now() {
        EconomySavedData data = active;
        return data == null ? System.currentTimeMillis() : data.now();
    }

    /** Converts an economy-clock time to wall time; unchanged when no ledger is bound. */
    public long toWallMillis(long economyMillis) {
        EconomySavedData data = active;
        return data == null ? economyMillis : data.toWallMillis(economyMillis);
    }

    /** Whether a ledger is bound. */
    public boolean clockBound() {
        return active != null;
    }

    /** Reserves one of the player's daily chip redemptions; false when no ledger is bound. */
    public boolean reserveChipRedemption(UUID player, int dailyLimit) {
        EconomySavedData data = active;
        return data != null && data.reserveChipRedemption(player, dailyLimit);
    }

    public void releaseChipRedemption(UUID player) {
        EconomySavedData data = active;
        if (data != null) {
            data.releaseChipRedemption(player);
        }
    }

    public int chipRedemptionsToday(UUID player) {
        EconomySavedData data = active;
        return data == null ? 0 : data.chipRedemptionsToday(player);
    }

    /** Re-fetches the ledger and shop ownership saved data. */
    private void refreshBackups(MinecraftServer currentServer) {
        EconomySavedData.get(currentServer);
        ShopOwnershipState.get(currentServer);
    }

    /** Expires market orders and trades, sweeps shops and auto-traders, and drops expired shocks. */
    private void sweepMarket(MinecraftServer currentServer, long now) {
        // Order: market orders and trades expire first, then shops and auto-traders are swept,
        // then expired shocks are dropped.
        MarketSavedData.get(currentServer).expire(now);
        Trading.expire(currentServer, now);
        ShopSweep.run(currentServer);
        AutoTraders.sweep(currentServer);
        MarketShocks.purgeExpired();
    }

    /**
     * Reloads the ledger for the server that is already bound and tops up its reserve. It ignores
     * a null or different server, and it does not check whether the economy is frozen.
     */
    public synchronized void refresh(MinecraftServer currentServer) {
        if (server != currentServer || currentServer == null) {
            return;
        }
        active = EconomySavedData.get(currentServer);
        active.topUpReserve();
    }

    /**
     * Throws rather than returning null, for callers that require a bound ledger.
     */
    public EconomySavedData activeData() {
        EconomySavedData data = active;
        if (data == null) {
            throw new IllegalStateException("NeroEconomy has no active Minecraft server");
        }
        return data;
    }

    public MinecraftServer serverOrNull() {
        return server;
    }

    public MinecraftServer activeServer() {
        MinecraftServer current = server;
        if (current == null) {
            throw new IllegalStateException("NeroEconomy has no active Minecraft server");
        }
        return current;
    }

    /** Vests every online player who is due. */
    private void sweepVesting(MinecraftServer currentServer) {
        // Ends at once when no one is unvested, so the loop over online players is skipped.
        EconomySavedData data = active;
        if (data == null) {
            return;
        }
        if (!data.hasUnvested()) {
            return;
        }
        for (ServerPlayer player : currentServer.getPlayerList().getPlayers()) {
            vestIfDue(data, player);
        }
    }

    /** Returns true only when this call crossed the vesting threshold. */
    private static boolean vestIfDue(EconomySavedData data, ServerPlayer player) {
        // A null player, for example an offline one looked up by id, counts as not vested by this
        // call.
        if (player == null || !data.unvested(player.getUUID())) {
            return false;
        }
        long minutes = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / TICKS_PER_MINUTE;
        // Both must hold: the play time must reach the threshold, and `markVested` must report the
        // change, so a player already marked is not counted twice.
        return EconomySavedData.vestingReached(minutes) && data.markVested(player.getUUID());
    }

    /** Vests every online paying player of a rejected plan. True when anyone crossed. */
    private boolean vestPayers(EconomySavedData data, LedgerPlan plan) {
        // Only paying legs are looked at, and offline payers cannot vest. `|=` makes every payer
        // get a chance rather than stopping at the first one who vests.
        MinecraftServer current = server;
        if (current == null) {
            return false;
        }
        boolean vested = false;
        for (LedgerPlan.Leg leg : plan.legs()) {
            if (leg.from() instanceof PlayerAccountId payer) {
                vested |= vestIfDue(data, current.getPlayerList().getPlayer(payer.playerId()));
            }
        }
        return vested;
    }

    public long systemBalance(SystemAccountId account) {
        EconomySavedData data = active;
        return data == null ? 0L : data.balance(account);
    }

    /**
     * Vests an online player by id; the outcome is discarded, and nothing happens when no server
     * is bound.
     */
    private void vestIfDue(EconomySavedData data, UUID player) {
        MinecraftServer current = server;
        if (current == null || player == null || !data.unvested(player)) {
            return;
        }
        vestIfDue(data, current.getPlayerList().getPlayer(player));
    }

    /** Vests the player if due before quoting. */
    public long spendable(UUID player) {
        EconomySavedData data = active;
        if (data == null) {
            return 0L;
        }
        vestIfDue(data, player);
        return data.spendable(player);
    }

    /**
     * Returns false when unbound; otherwise it reports whether locked credits block this amount
     * after a due player has been vested.
     */
    public boolean lockBlocks(UUID player, long amount) {
        EconomySavedData data = active;
        if (data == null) {
            return false;
        }
        // Vest first so a player who is already due is not reported as locked.
        vestIfDue(data, player);
        return data.lockBlocks(player, amount);
    }

    @Override
    public long getBalance(UUID player, Currency currency) {
        // An unbound ledger reads as zero, and the unbound report is sent.
        EconomySavedData data = boundData("balance");
        return data == null ? 0L : data.getBalance(player, currency);
    }

    @Override
    public boolean deposit(UUID player, Currency currency, long amount) {
        // The staged request is taken before the bound check, so it is used up even when unbound
        // and the stager reads `UNAVAILABLE`. Without a staged request the call came from outside
        // and is applied untyped.
        TypedCall call = takePending();
        EconomySavedData data = boundData("deposit");
        if (data == null) {
            return settled(call, LedgerResult.UNAVAILABLE);
        } else if (call == null) {
            return data.deposit(player, currency, amount);
        } else if (call.plan != null) {
            return settled(call, data.apply(call.plan, call.origin));
        } else if (call.budget != null) {
            // The amount is drawn from the staged budget rather than created; a null player is
            // `INVALID`.
            return settled(call, player == null ? LedgerResult.INVALID : data.payFromReserve(call.budget, new PlayerAccountId(player), amount, call.type, call.origin));
        } else {
            return settled(call, data.deposit(player, currency, amount, call.type) ? LedgerResult.APPLIED : LedgerResult.INVALID);
        }
    }

    @Override
    public boolean withdraw(UUID player, Currency currency, long amount) {
        // There is no budget branch here, so a staged request without a plan is treated as a plain
        // typed withdrawal.
        TypedCall call = takePending();
        EconomySavedData data = boundData("withdraw");
        if (data == null) {
            return settled(call, LedgerResult.UNAVAILABLE);
        } else if (call == null) {
            return data.withdraw(player, currency, amount);
        } else if (call.plan != null) {
            return settled(call, data.apply(call.plan, call.origin));
        } else {
            return settled(call, data.withdraw(player, currency, amount, call.type) ? LedgerResult.APPLIED : LedgerResult.INVALID);
        }
    }

    @Override
    public boolean transfer(UUID from, UUID to, Currency currency, long amount) {
        // On the typed path a staged request without a plan becomes a single-leg player-to-player
        // plan, and a null id on either side is `INVALID`.
        TypedCall call = takePending();
        EconomySavedData data = boundData("transfer");
        if (data == null) {
            return settled(call, LedgerResult.UNAVAILABLE);
        } else if (call == null) {
            // When the payer's locked opening credits block the transfer, vest them if due
            // and retry once.
            if (data.transfer(from, to, currency, amount)) {
                return true;
            }
            if (from != null && data.lockBlocks(from, amount)) {
                vestIfDue(data, from);
                return data.transfer(from, to, currency, amount);
            }
            return false;
        } else if (call.plan != null) {
            return settled(call, data.apply(call.plan, call.origin));
        } else {
            // This typed path builds its plan without an origin, unlike the plan branch above.
            return settled(call, from == null || to == null ? LedgerResult.INVALID : data.apply(LedgerPlan.of(new PlayerAccountId(from), new PlayerAccountId(to), amount, call.type)));
        }
    }

    @Override
    public void forgetPlayer(UUID player) {
    }

    public LedgerResult execute(LedgerPlan plan) {
        return execute(plan, "");
    }

    /**
     * Applies one ledger plan, routed through CurrencyApi when it moves money for players.
     * A plan refused as locked is retried once after vesting its online payers.
     */
    public LedgerResult execute(LedgerPlan plan, String origin) {
        EconomySavedData data = boundData("plan");
        if (data == null) {
            return LedgerResult.UNAVAILABLE;
        }
        if (plan == null) {
            return LedgerResult.INVALID;
        }
        LedgerResult result = executeOnce(data, plan, origin);
        if (result == LedgerResult.FUNDS_LOCKED && vestPayers(data, plan)) {
            result = executeOnce(data, plan, origin);
        }
        return result;
    }

    /**
     * One attempt. A plan without net player changes is applied directly; one with at most one
     * net payer and one net payee goes through the matching CurrencyApi call; others are invalid.
     */
    private LedgerResult executeOnce(EconomySavedData data, LedgerPlan plan, String origin) {
        Map<UUID, Long> changes = new LinkedHashMap<>();
        try {
            for (UUID player : players(plan)) {
                long net = plan.net(new PlayerAccountId(player));
                if (net != 0L) {
                    changes.put(player, net);
                }
            }
        } catch (ArithmeticException overflow) {
            // Overflow while adding up a player's net makes the plan `INVALID` before anything is
            // applied.
            return LedgerResult.INVALID;
        }
        if (changes.isEmpty()) {
            return data.apply(plan, origin);
        }
        UUID payer = null;
        UUID payee = null;
        for (Map.Entry<UUID, Long> change : changes.entrySet()) {
            boolean pays = change.getValue() < 0L;
            // A second net payer, or a second net payee, makes the plan `INVALID`, since one
            // `CurrencyApi` call can name only one of each.
            if (pays ? payer != null : payee != null) {
                return LedgerResult.INVALID;
            }
            if (pays) {
                payer = change.getKey();
            } else {
                payee = change.getKey();
            }
        }
        // Staged with only a plan, so whichever provider method runs applies the full plan rather
        // than the amount passed to `CurrencyApi`.
        TypedCall call = new TypedCall(null, null, plan, origin);
        pending.set(call);
        try {
            if (payer != null && payee != null) {
                CurrencyApi.transfer(payer, payee, NeroEconomyCommon.CREDITS, changes.get(payee));
            } else if (payer != null) {
                // The payer's net is negative, so it is negated to give the positive amount to
                // withdraw.
                CurrencyApi.withdraw(payer, NeroEconomyCommon.CREDITS, -changes.get(payer));
            } else {
                CurrencyApi.deposit(payee, NeroEconomyCommon.CREDITS, changes.get(payee));
            }
        } catch (RuntimeException failure) {
            reportListenerFailure(failure);
        } finally {
            clearPending(call);
        }
        // A null result means no provider method took the staged request, for example because
        // another provider handled the call.
        return call.result == null ? LedgerResult.UNAVAILABLE : call.result;
    }

    /**
     * Each player appears once, in the order first seen, whether on the paying or the receiving
     * side.
     */
    private static Set<UUID> players(LedgerPlan plan) {
        Set<UUID> players = new LinkedHashSet<>();
        for (LedgerPlan.Leg leg : plan.legs()) {
            if (leg.from() instanceof PlayerAccountId from) {
                players.add(from.playerId());
            }
            if (leg.to() instanceof PlayerAccountId to) {
                players.add(to.playerId());
            }
        }
        return players;
    }

    /** Applies a plan to the given ledger. */
    public LedgerResult executeOn(EconomySavedData ledger, LedgerPlan plan) {
        return executeOn(ledger, plan, "");
    }

    /** {@link #executeOn(EconomySavedData, LedgerPlan)} carrying the call's origin. */
    public LedgerResult executeOn(EconomySavedData ledger, LedgerPlan plan, String origin) {
        if (ledger == null) {
            return LedgerResult.UNAVAILABLE;
        }
        if (plan == null) {
            return LedgerResult.INVALID;
        }
        if (active == ledger) {
            return execute(plan, origin);
        }
        // A ledger other than the active one is applied directly, with the same plan shapes allowed.
        return reportable(plan) ? ledger.apply(plan, origin) : LedgerResult.INVALID;
    }

    /** True when the plan has at most one net-paying and one net-paid player. */
    static boolean reportable(LedgerPlan plan) {
        boolean payer = false;
        boolean payee = false;
        try {
            for (UUID player : players(plan)) {
                long net = plan.net(new PlayerAccountId(player));
                if (net == 0L) {
                    continue;
                }
                boolean pays = net < 0L;
                if (pays ? payer : payee) {
                    return false;
                }
                if (pays) {
                    payer = true;
                } else {
                    payee = true;
                }
            }
            return true;
        } catch (ArithmeticException overflow) {
            return false;
        }
    }

    public LedgerResult move(AccountId from, AccountId to, long amount, TransactionType type) {
        return execute(LedgerPlan.of(from, to, amount, type));
    }

    public LedgerResult payFromReserve(BudgetKind kind, UUID player, long amount, TransactionType type) {
        return payFromReserve(kind, player, amount, type, "");
    }

    /**
     * Pays a player out of a reserve budget through a CurrencyApi deposit; the staged call makes
     * the provider's deposit draw the amount from the budget.
     */
    public LedgerResult payFromReserve(BudgetKind kind, UUID player, long amount, TransactionType type, String origin) {
        if (kind == null || player == null || type == null || amount < 0L) {
            return LedgerResult.INVALID;
        }
        TypedCall call = new TypedCall(type, kind, null, origin);
        pending.set(call);
        try {
            CurrencyApi.deposit(player, NeroEconomyCommon.CREDITS, amount);
        } catch (RuntimeException failure) {
            reportListenerFailure(failure);
        } finally {
            clearPending(call);
        }
        return call.result == null ? LedgerResult.UNAVAILABLE : call.result;
    }

    /**
     * Pays each quoted share separately; the result records only the shares that were paid.
     */
    public Reserve.ProRata payProRata(BudgetKind kind, Map<UUID, Long> amounts, TransactionType type) {
        // The unbound check comes first so that it is reported. Entries with a null player or
        // amount are dropped before quoting. An unbound ledger or a null kind or type returns
        // `Reserve.shares` of the wanted amounts with 0.
        EconomySavedData data = boundData("batch");
        Map<AccountId, Long> wanted = new LinkedHashMap<>();
        if (amounts != null) {
            amounts.forEach((player, amount) -> {
                if (player != null && amount != null) {
                    wanted.put(new PlayerAccountId(player), amount);
                }
            });
        }
        if (data == null || kind == null || type == null) {
            return Reserve.shares(wanted, 0L);
        }
        // The quote decides each share, and each share is then paid through its own
        // `payFromReserve`, so listeners see one deposit per player. The cast relies on the quote
        // keeping the `PlayerAccountId` keys put into `wanted`.
        Reserve.ProRata planned = data.quoteProRata(kind, wanted);
        Map<AccountId, Long> paid = new LinkedHashMap<>();
        long total = 0L;
        for (Map.Entry<AccountId, Long> share : planned.shares().entrySet()) {
            // Shares of zero or less are recorded as 0 and not paid. Example: quoted A 30, B 0 and
            // C 20, with C's payment failing, records A 30, B 0 and C 0, with a total of 30.
            boolean ok = share.getValue() > 0L && payFromReserve(kind, ((PlayerAccountId) share.getKey()).playerId(), share.getValue(), type).ok();
            paid.put(share.getKey(), ok ? share.getValue() : 0L);
            if (ok) {
                total += share.getValue();
            }
        }
        return new Reserve.ProRata(planned.requested(), total, planned.numerator(), planned.denominator(), paid);
    }

    /**
     * The active ledger goes through `CurrencyApi`; any other ledger is paid directly after the
     * same argument checks.
     */
    public LedgerResult payFromReserveOn(EconomySavedData ledger, BudgetKind kind, UUID player, long amount, TransactionType type, String origin) {
        if (ledger == null) {
            return LedgerResult.UNAVAILABLE;
        }
        if (active == ledger) {
            return payFromReserve(kind, player, amount, type, origin);
        }
        if (kind == null || player == null || type == null || amount < 0L) {
            return LedgerResult.INVALID;
        }
        return ledger.payFromReserve(kind, new PlayerAccountId(player), amount, type, origin);
    }

    /**
     * A null ledger, or one that is not active, is handled without `CurrencyApi`. A null ledger,
     * kind or type returns `Reserve.shares` with 0, and otherwise the ledger's own `payProRata` is
     * used.
     */
    public Reserve.ProRata payProRataOn(EconomySavedData ledger, BudgetKind kind, Map<UUID, Long> amounts, TransactionType type) {
        if (ledger == null || active != ledger) {
            Map<AccountId, Long> wanted = new LinkedHashMap<>();
            if (amounts != null) {
                amounts.forEach((player, amount) -> {
                    if (player != null && amount != null) {
                        wanted.put(new PlayerAccountId(player), amount);
                    }
                });
            }
            return ledger == null || kind == null || type == null ? Reserve.shares(wanted, 0L) : ledger.payProRata(kind, wanted, type);
        }
        return payProRata(kind, amounts, type);
    }

    /**
     * Balances are read before staging. If a listener throws, the answer comes from the recorded
     * result, or else from the balance change measured against the requested amount. A null type
     * returns false without staging anything.
     */
    public boolean depositTyped(UUID player, Currency currency, long amount, TransactionType type) {
        if (type == null) {
            return false;
        }
        long before = getBalance(player, currency);
        TypedCall call = new TypedCall(type, null, null);
        pending.set(call);
        try {
            return CurrencyApi.deposit(player, currency, amount);
        } catch (RuntimeException failure) {
            reportListenerFailure(failure);
            return call.result != null ? call.result.ok() : LedgerOutcome.deposited(before, getBalance(player, currency), amount);
        } finally {
            clearPending(call);
        }
    }

    /**
     * Same structure as `depositTyped`, with the fallback judged by the balance change of a
     * withdrawal.
     */
    public boolean withdrawTyped(UUID player, Currency currency, long amount, TransactionType type) {
        if (type == null) {
            return false;
        }
        long before = getBalance(player, currency);
        TypedCall call = new TypedCall(type, null, null);
        pending.set(call);
        try {
            return CurrencyApi.withdraw(player, currency, amount);
        } catch (RuntimeException failure) {
            reportListenerFailure(failure);
            return call.result != null ? call.result.ok() : LedgerOutcome.withdrawn(before, getBalance(player, currency), amount);
        } finally {
            clearPending(call);
        }
    }

    /**
     * Both balances are read before staging, so a listener failure can still be judged from the
     * changes to payer and payee.
     */
    public boolean transferTyped(UUID from, UUID to, Currency currency, long amount, TransactionType type) {
        if (type == null) {
            return false;
        }
        long fromBefore = getBalance(from, currency);
        long toBefore = getBalance(to, currency);
        TypedCall call = new TypedCall(type, null, null);
        pending.set(call);
        try {
            return CurrencyApi.transfer(from, to, currency, amount);
        } catch (RuntimeException failure) {
            reportListenerFailure(failure);
            return call.result != null ? call.result.ok() : LedgerOutcome.transferred(fromBefore, getBalance(from, currency), toBefore, getBalance(to, currency), amount);
        } finally {
            clearPending(call);
        }
    }

    /**
     * Removing the request means a nested `CurrencyApi` call made by a listener is not taken for
     * the typed one.
     */
    private TypedCall takePending() {
        TypedCall call = pending.get();
        if (call != null) {
            pending.remove();
        }
        return call;
    }

    /**
     * Stores the result for the code that staged the request, and returns its success flag to
     * `CurrencyApi`.
     */
    private static boolean settled(TypedCall call, LedgerResult result) {
        if (call != null) {
            call.result = result;
        }
        return result.ok();
    }

    /**
     * Removes the request only if it is still this one, so an unused request does not leak into
     * the next untyped call on this thread.
     */
    private void clearPending(TypedCall call) {
        if (pending.get() == call) {
            pending.remove();
        }
    }

    /**
     * Every failure is logged at debug level; only the first per binding is warned about and sent
     * to telemetry. Telemetry errors are swallowed.
     */
    private void reportListenerFailure(RuntimeException failure) {
        NeroEconomyCommon.LOGGER.debug("[NeroEconomy] A currency listener threw during a ledger call.");
        if (!listenerFailureReported.compareAndSet(false, true)) {
            return;
        }
        NeroEconomyCommon.LOGGER.warn("[NeroEconomy] A currency listener from another mod threw during a ledger call ({}); the ledger result was kept.", failure.getClass().getName());
        try {
            NeroEconomyTelemetry.captureHandledException(new IllegalStateException("Currency listener failed: " + failure.getClass().getName()), "currency_listener");
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Returns null when unbound after reporting it, and each caller maps null to its own neutral
     * result.
     */
    private EconomySavedData boundData(String operation) {
        EconomySavedData data = active;
        if (data == null) {
            reportUnbound(operation);
        }
        return data;
    }

    /**
     * Logged at debug level each time, but sent to telemetry only once per binding.
     */
    private void reportUnbound(String operation) {
        NeroEconomyCommon.LOGGER.debug("[NeroEconomy] Currency {} ignored; no server is bound.", operation);
        if (!unboundReported.compareAndSet(false, true)) {
            return;
        }
        try {
            NeroEconomyTelemetry.captureHandledException(new IllegalStateException("Currency call without a bound server"), "currency_unbound");
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Test seam: selects the ledger without requiring a live Minecraft server. */
    void bindForTest(EconomySavedData data) {
        active = data;
    }
}
