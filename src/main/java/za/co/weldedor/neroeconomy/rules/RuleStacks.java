/*
 * Wraps each player-facing rule operation in the same steps. It checks the economy freeze first,
 * then null arguments, and then loads the store from the server. For add and raise it records the
 * request id so that a repeated request is refused before anything changes. It then hands the
 * owner's player account and a trade environment built from the store to the store's rule book.
 * Delete and pause report NOT_FOUND rather than INVALID for a null server or owner.
 */
package za.co.weldedor.neroeconomy.rules;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.trade.Trading;

/**
 * Server-side entry points for a player's own trade rules.
 */
public final class RuleStacks {
    private RuleStacks() {
    }

    private static AccountId account(UUID player) {
        return new PlayerAccountId(player);
    }

    public static RuleOutcome add(MinecraftServer server, UUID owner, RuleSide side, boolean tag,
            String target, long limitPrice, int perDay, long total, String binding, UUID requestId) {
        if (EconomyHealth.frozen()) return RuleOutcome.refused(RuleResult.FROZEN);
        if (server == null || owner == null || requestId == null) return RuleOutcome.refused(RuleResult.INVALID);
        EconomyStore store = EconomyStore.get(server);
        // rememberRequest returning false means this owner already sent this request id, so a
        // resent add is refused as STALE_REQUEST instead of adding a second rule.
        if (!store.market().rememberRequest(owner, requestId)) return RuleOutcome.refused(RuleResult.STALE_REQUEST);
        return store.rules().add(Trading.env(store), account(owner), side, tag, target, limitPrice, perDay,
                total, binding, null);
    }

    public static RuleOutcome raise(MinecraftServer server, UUID owner, UUID ruleId, long extra,
            UUID requestId) {
        if (EconomyHealth.frozen()) return RuleOutcome.refused(RuleResult.FROZEN);
        if (server == null || owner == null || requestId == null) return RuleOutcome.refused(RuleResult.INVALID);
        EconomyStore store = EconomyStore.get(server);
        // The same request-id check as in add keeps a resent raise from adding extra a second
        // time.
        if (!store.market().rememberRequest(owner, requestId)) return RuleOutcome.refused(RuleResult.STALE_REQUEST);
        return store.rules().raise(Trading.env(store), account(owner), ruleId, extra);
    }

    public static RuleOutcome delete(MinecraftServer server, UUID owner, UUID ruleId) {
        if (EconomyHealth.frozen()) return RuleOutcome.refused(RuleResult.FROZEN);
        // Delete takes no request id, so repeats are not filtered here; the rule book decides what
        // a second delete of the same rule returns.
        if (server == null || owner == null) return RuleOutcome.refused(RuleResult.NOT_FOUND);
        EconomyStore store = EconomyStore.get(server);
        return store.rules().delete(Trading.env(store), account(owner), ruleId);
    }

    public static RuleOutcome setPaused(MinecraftServer server, UUID owner, UUID ruleId, boolean paused) {
        if (EconomyHealth.frozen()) return RuleOutcome.refused(RuleResult.FROZEN);
        if (server == null || owner == null) return RuleOutcome.refused(RuleResult.NOT_FOUND);
        EconomyStore store = EconomyStore.get(server);
        return store.rules().setPaused(Trading.env(store), account(owner), ruleId, paused);
    }

    public static int setPausedAll(MinecraftServer server, UUID owner, boolean paused) {
        // The freeze and null arguments both give 0, so a caller cannot tell a refusal from an
        // owner with nothing to change.
        if (server == null || owner == null || EconomyHealth.frozen()) return 0;
        EconomyStore store = EconomyStore.get(server);
        return store.rules().setPausedAll(Trading.env(store), account(owner), paused);
    }
}
