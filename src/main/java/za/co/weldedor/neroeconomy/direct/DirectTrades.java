/*
 * Runs player-to-player direct trades on the server. Asks come from commands or from
 * shift-clicking a player, and each passes freeze, market-closed, self, busy and presence checks
 * before being recorded in a shared request table. An accepted or crossed ask opens a live trade,
 * which is registered under both players' UUIDs. A per-tick driver expires stale asks, ticks every
 * live trade, and every ORPHAN_SWEEP_TICKS ticks returns escrow whose owner is not trading.
 * Disconnects and erasure drop the player's asks and cancel their trade, and all state lives in
 * static fields that clear() resets.
 */
package za.co.weldedor.neroeconomy.direct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.menu.TerminalAnchored;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.network.RateLimiter;
import za.co.weldedor.neroeconomy.offers.OfferStacks;
import za.co.weldedor.neroeconomy.trade.Accounts;
import za.co.weldedor.neroeconomy.trade.Trading;

/**
 * Registry + tick driver for the direct Deal path.
 */
public final class DirectTrades {

    /**
     * Calls to tick() between orphan sweeps; the countdown reaches zero on the 200th tick after
     * startup or clear(), so that tick sweeps.
     */
    private static final int ORPHAN_SWEEP_TICKS = 200;

    /**
     * Pending asks shared by request, accept, decline, askerNames and tick; every call that can
     * expire an ask is handed clock() so their times agree.
     */
    private static final TradeRequests REQUESTS = new TradeRequests();
    /** Keyed by BOTH players so either side finds their trade in O(1). */
    private static final Map<UUID, LiveTrade> LIVE = new HashMap<>();
    /**
     * Ticks left until the next sweep; it is reset to ORPHAN_SWEEP_TICKS before each sweep runs.
     */
    private static int orphanCountdown = ORPHAN_SWEEP_TICKS;

    private DirectTrades() {
    }

    /**
     * Monotonic milliseconds; the same clock is handed to {@link TradeRequests} and
     * {@link LiveTrade#tick}.
     */
    public static long clock() {
        // nanoTime has an arbitrary origin, so these values are only meaningful compared with each
        // other, never as wall-clock time.
        return System.nanoTime() / 1_000_000L;
    }

    public static LiveTrade tradeOf(UUID player) {
        // A null player is treated as not trading rather than being looked up.
        return player == null ? null : LIVE.get(player);
    }

    public static boolean busy(UUID player) {
        return tradeOf(player) != null;
    }

    /**
     * Messages to null or disconnected players are dropped, so callers may pass a raw getPlayer
     * lookup, such as the sender of an expired ask who has logged off.
     */
    private static void tell(ServerPlayer player, String key, Object... args) {
        if (player != null && !player.hasDisconnected()) {
            player.sendSystemMessage(Component.translatable(key, args));
        }
    }

    /**
     * Yields the terminal block entity only while the player's open menu is anchored to one and
     * IntentGuard still confirms the anchor; the result feeds both the presence check and the new
     * LiveTrade.
     */
    private static BlockEntity terminalOf(ServerPlayer player) {
        if (!(player.containerMenu instanceof TerminalAnchored anchored)) {
            return null;
        }
        BlockEntity anchor = anchored.terminalAnchor();
        return anchor != null && IntentGuard.anchored(player, anchor) ? anchor : null;
    }

    private static TradePresence.Party party(ServerPlayer player) {
        // A player counts as online only if the player list still maps their UUID to this exact
        // object, so a leftover ServerPlayer from before a relog counts as offline.
        boolean online = !player.hasDisconnected()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
        return new TradePresence.Party(online, player.isAlive(), player.isSpectator(),
                terminalOf(player) != null);
    }

    private static TradePresence.Verdict presence(ServerPlayer a, ServerPlayer b) {
        // Distance is measured only within the same level; across levels NaN is passed and
        // TradePresence decides the verdict.
        boolean sameWorld = a.level() == b.level();
        return TradePresence.check(party(a), party(b), sameWorld,
                sameWorld ? a.distanceToSqr(b) : Double.NaN,
                EconomyConfig.TRADE_RANGE_BLOCKS.get());
    }

    /**
     * yourFault picks the not-now message when the asker's own death or spectating caused the
     * refusal, and the generic not-accepting message otherwise; TOO_FAR reports the configured
     * range.
     */
    private static void refuse(ServerPlayer asker, TradePresence.Verdict verdict, boolean yourFault) {
        switch (verdict) {
            case TOO_FAR -> tell(asker, "command.neroeconomy.trade.request.too_far",
                    EconomyConfig.TRADE_RANGE_BLOCKS.get());
            case DEAD, SPECTATING -> tell(asker, yourFault
                    ? "command.neroeconomy.trade.not_now"
                    : "command.neroeconomy.trade.request.not_accepting");
            default -> tell(asker, "command.neroeconomy.trade.request.not_accepting");
        }
    }

    // ------------------------------------------------------------ asking

    public static void request(ServerPlayer from, ServerPlayer to, boolean silent) {
        if (from == null || to == null) {
            return;
        }
        if (EconomyHealth.frozen()) {
            if (!silent) {
                tell(from, "message.neroeconomy.frozen");
            }
            return;
        }
        if (EconomyStore.get(from.level().getServer()).marketClosed()) {
            if (!silent) {
                tell(from, "message.neroeconomy.market_closed");
            }
            return;
        }
        if (from.getUUID().equals(to.getUUID())) {
            if (!silent) {
                tell(from, "command.neroeconomy.trade.request.self");
            }
            return;
        }
        // Only the asker's own trade blocks here; the target being muted or busy is passed to the
        // table below as open=false rather than refused directly.
        if (busy(from.getUUID())) {
            if (!silent) {
                tell(from, "command.neroeconomy.trade.request.busy");
            }
            return;
        }
        TradePresence.Verdict verdict = presence(from, to);
        if (!verdict.ok()) {
            // A silent ask that is merely out of range says nothing.
            if (!silent || verdict != TradePresence.Verdict.TOO_FAR) {
                refuse(from, verdict, !from.isAlive() || from.isSpectator());
            }
            return;
        }
        MinecraftServer server = from.level().getServer();
        boolean open = !OfferStacks.muted(server, to.getUUID()) && !busy(to.getUUID());

        // SENT notifies both sides; CROSSED opens the trade at once with the target as first
        // party, the same order accept would produce had the target's earlier ask been accepted.
        switch (REQUESTS.request(from.getUUID(), to.getUUID(), open, clock())) {
            case SENT -> {
                tell(from, "command.neroeconomy.trade.request.sent", 30L);
                prompt(to, from);
            }
            case CROSSED -> start(to, from);
            case NOT_ACCEPTING -> tell(from, "command.neroeconomy.trade.request.not_accepting");
            case PAIR_PENDING -> {
                if (!silent) {
                    tell(from, "command.neroeconomy.trade.request.pending");
                }
            }
            case COOLDOWN -> {
                if (!silent) {
                    tell(from, "command.neroeconomy.trade.too_fast");
                }
            }
            case SELF -> {
                if (!silent) {
                    tell(from, "command.neroeconomy.trade.request.self");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Sends the prompt line and then clickable accept and decline buttons that run the trade
     * command with the asker's scoreboard name, showing the same 30 as the sender's confirmation.
     */
    private static void prompt(ServerPlayer to, ServerPlayer from) {
        String name = from.getScoreboardName();
        to.sendSystemMessage(Component.translatable("command.neroeconomy.trade.request.prompt",
                from.getName(), 30L));
        to.sendSystemMessage(Component.translatable("command.neroeconomy.trade.request.choices",
                clickable("command.neroeconomy.trade.request.accept",
                        "command.neroeconomy.trade.request.accept.tooltip", "/trade accept " + name,
                        ChatFormatting.GREEN),
                clickable("command.neroeconomy.trade.request.decline",
                        "command.neroeconomy.trade.request.decline.tooltip", "/trade decline " + name,
                        ChatFormatting.RED)));
    }

    private static Component clickable(String key, String tip, String command, ChatFormatting colour) {
        return Component.translatable(key).withStyle(style -> style
                .withColor(colour).withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable(tip))));
    }

    /**
     * The asker is taken from the matched request, not from the from argument, which may be null
     * and is passed on to the table as is. Presence is then rechecked with the asker as first
     * party, and a failure tells both players.
     */
    public static void accept(ServerPlayer target, ServerPlayer from) {
        if (target == null) {
            return;
        }
        if (EconomyHealth.frozen()) {
            tell(target, "message.neroeconomy.frozen");
            return;
        }
        if (EconomyStore.get(target.level().getServer()).marketClosed()) {
            tell(target, "message.neroeconomy.market_closed");
            return;
        }
        if (busy(target.getUUID())) {
            tell(target, "command.neroeconomy.trade.request.busy");
            return;
        }
        TradeRequests.Request request = REQUESTS.answer(target.getUUID(),
                from == null ? null : from.getUUID(), clock());
        if (request == null) {
            tell(target, "command.neroeconomy.trade.request.none");
            return;
        }
        // The asker is resolved by UUID, so one who went offline since asking yields null and is
        // reported as gone.
        ServerPlayer asker = target.level().getServer().getPlayerList().getPlayer(request.from());
        if (asker == null || busy(asker.getUUID())) {
            tell(target, "command.neroeconomy.trade.request.gone");
            return;
        }
        TradePresence.Verdict verdict = presence(asker, target);
        if (!verdict.ok()) {
            refuse(target, verdict, !target.isAlive() || target.isSpectator());
            tell(asker, "command.neroeconomy.trade.request.failed");
            return;
        }
        start(asker, target);
    }

    /**
     * Unlike accept, declining runs no freeze or market checks, so an ask can still be refused
     * while trading is shut.
     */
    public static void decline(ServerPlayer target, ServerPlayer from) {
        if (target == null) {
            return;
        }
        TradeRequests.Request request = REQUESTS.answer(target.getUUID(),
                from == null ? null : from.getUUID(), clock());
        if (request == null) {
            tell(target, "command.neroeconomy.trade.request.none");
            return;
        }
        tell(target, "command.neroeconomy.trade.request.declined");
        // The requester may be offline; tell ignores the null lookup.
        tell(target.level().getServer().getPlayerList().getPlayer(request.from()),
                "command.neroeconomy.trade.request.declined_requester");
    }

    /** Names of online players with an outstanding, unexpired ask. */
    public static List<String> askerNames(ServerPlayer target) {
        // Always a new list, empty for a null target; askers no longer online are left out.
        List<String> names = new ArrayList<>();
        if (target == null) {
            return names;
        }
        for (UUID asker : REQUESTS.askers(target.getUUID(), clock())) {
            ServerPlayer player = target.level().getServer().getPlayerList().getPlayer(asker);
            if (player != null) {
                names.add(player.getScoreboardName());
            }
        }
        return names;
    }

    /**
     * Both UUIDs map to the same instance so either side finds it. Both players' asks are
     * forgotten, and open() runs last so that busy() is already true for both while the trade
     * opens.
     */
    private static void start(ServerPlayer first, ServerPlayer second) {
        MinecraftServer server = first.level().getServer();
        LiveTrade trade = new LiveTrade(server, first, terminalOf(first), second, terminalOf(second));
        LIVE.put(first.getUUID(), trade);
        LIVE.put(second.getUUID(), trade);
        REQUESTS.forget(first.getUUID());
        REQUESTS.forget(second.getUUID());
        trade.open();
    }

    /** Called by {@link LiveTrade} when it ends. */
    static void ended(LiveTrade trade) {
        // Removes both of the trade's entries by identity in one pass over the map.
        LIVE.values().removeIf(t -> t == trade);
    }

    // ------------------------------------------------------------ events

    /** Shift-click with an empty main hand on another player asks them to trade. */
    public static void useEntity(Player player, Entity target, InteractionHand hand) {
        // The use event can arrive once per hand, so only the main hand counts, and both sides
        // must be distinct server players.
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer from)
                || !(target instanceof ServerPlayer to) || from == to) {
            return;
        }
        if (!from.isShiftKeyDown() || !from.getMainHandItem().isEmpty()) {
            return;
        }
        // Shift-click asks are rate-limited on the QUERY budget and sent silently, so repeated or
        // out-of-range clicks stay quiet.
        if (!IntentGuard.withinBudget(from, RateLimiter.Budget.QUERY)) {
            return;
        }
        request(from, to, true);
    }

    public static void playerLeft(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Asks are dropped whether or not the player was trading; a live trade is then cancelled
        // as DISCONNECTED on the leaving player's side.
        REQUESTS.forget(player.getUUID());
        LiveTrade trade = LIVE.get(player.getUUID());
        if (trade == null) {
            return;
        }
        TradeSession.Side side = trade.session().sideOf(Accounts.of(player.getUUID()));
        trade.cancel(TradeSession.CancelReason.DISCONNECTED, side);
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = clock();

        // Each lapsed ask is reported to its sender if still online.
        for (TradeRequests.Request lapsed : REQUESTS.expire(now)) {
            tell(server.getPlayerList().getPlayer(lapsed.from()), "command.neroeconomy.trade.request.expired");
        }

        // Each trade ticks exactly once however many sides it holds.
        if (!LIVE.isEmpty()) {
            // Iterating a copy lets LIVE change while trades tick, for example through ended(),
            // without disturbing the loop.
            for (LiveTrade trade : new LinkedHashSet<>(LIVE.values())) {
                trade.tick(now);
            }
        }

        // Periodically return escrow that no open trade holds.
        if (--orphanCountdown > 0) {
            return;
        }
        orphanCountdown = ORPHAN_SWEEP_TICKS;
        returnOrphans(server);
    }

    private static void returnOrphans(MinecraftServer server) {
        // While frozen the sweep is skipped, and since the countdown was already reset the next
        // attempt comes 200 ticks later.
        if (EconomyHealth.frozen()) {
            return;
        }
        EconomyStore store = EconomyStore.get(server);
        TradeEscrowSection escrow = store.tradeEscrow();
        if (escrow.isEmpty()) {
            return;
        }
        for (AccountId owner : escrow.owners()) {
            // A player mid-trade still holds their stake; only escrow not tied to an open trade
            // is returned.
            if (busy(Accounts.player(owner))) {
                continue;
            }
            escrow.returnToVault(Trading.env(store), owner);
        }
    }

    // ------------------------------------------------------------ lifecycle

    public static void eraseFor(MinecraftServer server, UUID player) {
        if (server == null || player == null) {
            return;
        }
        REQUESTS.forget(player);
        LiveTrade trade = LIVE.get(player);
        if (trade != null) {
            trade.cancel(TradeSession.CancelReason.NOT_ALLOWED, trade.session().sideOf(Accounts.of(player)));
        }
        EconomyStore.get(server).tradeEscrow().forgetPlayer(player);
    }

    /**
     * Resets all static state, including the sweep countdown, without cancelling open trades or
     * messaging anyone.
     */
    public static void clear() {
        REQUESTS.clear();
        LIVE.clear();
        orphanCountdown = ORPHAN_SWEEP_TICKS;
    }
}
