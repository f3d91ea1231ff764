/*
 * Sibling mods use this code to move credits between players, the reserve and their own foreign
 * accounts, with limits on each move. Each mutating call first checks its own arguments and then
 * calls guard for the shared checks: caller format, declared reason, store, freeze, duplicate key
 * and rate limit. Payouts then run budget against the reserve, the caller budget, the global
 * sibling budget and the per-player budget. A request key is only remembered after an applied
 * ledger result, so a refused call can be retried with the same key. Every guarded outcome passes
 * through finish for debug logging.
 */
package za.co.weldedor.neroeconomy.sibling;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.EconomyResult;
import za.co.weldedor.neroeconomy.api.ForeignAccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.BudgetKind;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.LedgerPlan;
import za.co.weldedor.neroeconomy.economy.LedgerResult;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.network.RateLimiter;

/**
 * Bounded payments, charges and transfers on behalf of a declared caller mod. Every call first
 * validates the caller, reason and request key, then checks availability, duplicates and the rate
 * limit; payouts additionally check the reserve, caller, sibling and per-player budgets. Mutating
 * calls check the idempotency store before their ledger transaction. Balance and affordability
 * checks never spend.
 */
public final class SiblingPayments {

    /**
     * Shared by every caller; each caller gets its own bucket through callerKey, so one mod
     * exhausting its rate does not block another.
     */
    private static RateLimiter limiter = new RateLimiter(System::nanoTime);
    /**
     * The config text that overrides was last parsed from; callerLimit compares against it to skip
     * reparsing.
     */
    private static volatile String overridesText;
    private static volatile Map<String, Long> overrides = Map.of();

    private SiblingPayments() {}

    /** Clears the caller rate limiter. */
    public static void clear() {
        limiter.clear();
    }

    /** Replaces the caller limiter for tests. {@code null} restores the default. */
    static void limiterForTest(RateLimiter replacement) {
        // Package-private so only tests in this package can swap the limiter; the field is
        // replaced whole rather than mutated.
        limiter = replacement == null ? new RateLimiter(System::nanoTime) : replacement;
    }

    public static EconomyResult pay(
            EconomyStore store, String callerMod, Set<String> declaredReasons,
            UUID player, long amount, String reason, String requestKey) {
        // These argument checks run before guard, so a malformed payout returns INVALID without
        // taking a rate-limit token and without a debug log line.
        if (player == null || amount < 1 || amount > EconomyConfig.SIBLING_MAX_SINGLE_PAYOUT.get()) {
            return EconomyResult.INVALID;
        }
        EconomyResult pre = guard(store, callerMod, declaredReasons, reason, requestKey);
        if (pre != null) return finish(callerMod, reason, "pay", pre);

        EconomySavedData data = store.ledger();
        long now = data.now();
        long day = EconomySavedData.economyDay(now);
        // Runs the same checks as canPay, so a caller that saw APPLIED from canPay on the same
        // economy day gets the same budget verdict here unless balances or counters moved in
        // between.
        EconomyResult budget = budget(store, callerMod, player, amount, day);
        if (budget != EconomyResult.APPLIED) return finish(callerMod, reason, "pay", budget);
        // Checked before the ledger transaction, and therefore before any visible balance change.
        if (requestKey != null && !store.sibling().hasKeyRoom(now)) {
            return finish(callerMod, reason, "pay", EconomyResult.RATE_LIMITED);
        }

        EconomyResult result = map(NeroEconomyCommon.CURRENCY_PROVIDER.payFromReserveOn(
                data, BudgetKind.SIBLING, player, amount, TransactionType.SIBLING_PAYOUT,
                SiblingRules.origin(callerMod, reason)));
        if (result == EconomyResult.APPLIED) {
            // Passing null as the player when the per-player cap is off means only the caller
            // total is counted, matching how budget skips the player check.
            store.sibling().count(callerMod, playerCapOn() ? player : null, amount, day);
            if (requestKey != null) store.sibling().remember(callerMod, requestKey, now);
            EconomyEventBus.paid(player, callerMod, reason, amount, now);
        }
        return finish(callerMod, reason, "pay", result);
    }

    public static EconomyResult charge(
            EconomyStore store, String callerMod, Set<String> declaredReasons,
            UUID player, long amount, String reason, String requestKey) {
        // No payout cap applies here, since a charge moves credits into the reserve rather than
        // out of it.
        if (player == null || amount < 1) return EconomyResult.INVALID;
        EconomyResult pre = guard(store, callerMod, declaredReasons, reason, requestKey);
        if (pre != null) return finish(callerMod, reason, "charge", pre);

        long now = store.ledger().now();
        if (requestKey != null && !store.sibling().hasKeyRoom(now)) {
            return finish(callerMod, reason, "charge", EconomyResult.RATE_LIMITED);
        }
        // The destination is only the reserve.
        LedgerPlan plan = LedgerPlan.builder()
                .moveAllowingLocked(new PlayerAccountId(player), SystemAccountId.RESERVE, amount,
                        TransactionType.SIBLING_CHARGE)
                .build();
        EconomyResult result = map(NeroEconomyCommon.CURRENCY_PROVIDER.executeOn(
                store.ledger(), plan, SiblingRules.origin(callerMod, reason)));
        // A failed charge leaves the key unremembered, so the same key can be sent again.
        if (result == EconomyResult.APPLIED && requestKey != null) {
            store.sibling().remember(callerMod, requestKey, now);
        }
        return finish(callerMod, reason, "charge", result);
    }

    public static EconomyResult transfer(
            EconomyStore store, String callerMod, Set<String> declaredReasons, UUID payer, UUID payee,
            long amount, String reason, String requestKey) {
        if (payer == null || payee == null || payer.equals(payee) || amount < 1) return EconomyResult.INVALID;
        // The fee is rounded up and is at least 1 for any positive amount and percentage; for
        // example, 250 at 2.5 percent gives 6.25, rounded up to 7, so the payee receives 243. With
        // a positive percentage an amount of 1 gives a fee of 1, which the next check refuses.
        long fee = feeFor(amount);
        // The fee must leave the payee a positive amount.
        if (fee >= amount) return EconomyResult.INVALID;
        EconomyResult pre = guard(store, callerMod, declaredReasons, reason, requestKey);
        if (pre != null) return finish(callerMod, reason, "transfer", pre);

        long now = store.ledger().now();
        if (requestKey != null && !store.sibling().hasKeyRoom(now)) {
            return finish(callerMod, reason, "transfer", EconomyResult.RATE_LIMITED);
        }
        PlayerAccountId from = new PlayerAccountId(payer);
        // Both moves draw on the payer and go into one plan passed to a single executeOn call, so
        // the payee share and the fee are submitted together.
        LedgerPlan plan = LedgerPlan.builder()
                .movePlayerFacing(from, new PlayerAccountId(payee), amount - fee,
                        TransactionType.PLAYER_PAYMENT)
                .movePlayerFacing(from, SystemAccountId.RESERVE, fee, TransactionType.SIBLING_FEE)
                .build();
        EconomyResult result = map(NeroEconomyCommon.CURRENCY_PROVIDER.executeOn(
                store.ledger(), plan, SiblingRules.origin(callerMod, reason)));
        if (result == EconomyResult.APPLIED && requestKey != null) {
            store.sibling().remember(callerMod, requestKey, now);
        }
        return finish(callerMod, reason, "transfer", result);
    }

    public static EconomyResult deposit(
            EconomyStore store, String callerMod, Set<String> declaredReasons, UUID player,
            AccountId to, long amount, String reason, String requestKey) {
        // ownAccount is checked before guard, so naming another mod's account returns INVALID
        // without spending a rate-limit token.
        if (player == null || !ownAccount(callerMod, to) || amount < 1) return EconomyResult.INVALID;
        LedgerPlan plan = LedgerPlan.builder()
                .movePlayerFacing(new PlayerAccountId(player), to, amount, TransactionType.FOREIGN_DEPOSIT)
                .build();
        return foreignMove(store, callerMod, declaredReasons, plan, reason, requestKey, "deposit");
    }

    public static EconomyResult withdraw(
            EconomyStore store, String callerMod, Set<String> declaredReasons, AccountId from,
            UUID player, long amount, String reason, String requestKey) {
        if (player == null || !ownAccount(callerMod, from) || amount < 1) return EconomyResult.INVALID;
        LedgerPlan plan = LedgerPlan.builder()
                .move(from, new PlayerAccountId(player), amount, TransactionType.FOREIGN_WITHDRAWAL)
                .build();
        return foreignMove(store, callerMod, declaredReasons, plan, reason, requestKey, "withdraw");
    }

    /** The caller's credit balance, or zero for another namespace or an unloaded store. */
    public static long balance(EconomyStore store, String callerMod, AccountId account) {
        // A null store or an account outside the caller's namespace both yield zero rather than an
        // error.
        return store != null && ownAccount(callerMod, account)
                ? store.ledger().getBalance(account, NeroEconomyCommon.CREDITS) : 0L;
    }

    private static boolean ownAccount(String callerMod, AccountId account) {
        // The pattern match also rejects null and any non-foreign account such as a player or
        // system account.
        return account instanceof ForeignAccountId foreign && foreign.kind().equals(callerMod);
    }

    /**
     * Shared tail for deposit and withdraw once each has built its one-move plan; it repeats the
     * guard, key-room, execute and remember order used by charge and transfer.
     */
    private static EconomyResult foreignMove(
            EconomyStore store, String callerMod, Set<String> declaredReasons, LedgerPlan plan,
            String reason, String requestKey, String operation) {
        EconomyResult pre = guard(store, callerMod, declaredReasons, reason, requestKey);
        if (pre != null) return finish(callerMod, reason, operation, pre);
        long now = store.ledger().now();
        if (requestKey != null && !store.sibling().hasKeyRoom(now)) {
            return finish(callerMod, reason, operation, EconomyResult.RATE_LIMITED);
        }
        EconomyResult result = map(NeroEconomyCommon.CURRENCY_PROVIDER.executeOn(
                store.ledger(), plan, SiblingRules.origin(callerMod, reason)));
        if (result == EconomyResult.APPLIED && requestKey != null) {
            store.sibling().remember(callerMod, requestKey, now);
        }
        return finish(callerMod, reason, operation, result);
    }

    /** Side-effect free affordability for an integer amount, using every payment limit + the store. */
    public static EconomyResult canPay(EconomyStore store, String callerMod, UUID player, long amount) {
        // Does not call guard, so this check takes no rate-limit token and ignores reasons and
        // request keys.
        if (player == null || amount < 1 || amount > EconomyConfig.SIBLING_MAX_SINGLE_PAYOUT.get()) {
            return EconomyResult.INVALID;
        }
        if (store == null) return EconomyResult.UNAVAILABLE;
        if (EconomyHealth.frozen()) return EconomyResult.FROZEN;
        return budget(store, callerMod, player, amount, EconomySavedData.economyDay(store.ledger().now()));
    }

    /** The minimum remaining across the caller, global and live reserve ledgers, as a read only. */
    public static long remainingToday(EconomyStore store, String callerMod) {
        if (store == null || EconomyHealth.frozen()) return 0L;
        EconomySavedData data = store.ledger();
        long day = EconomySavedData.economyDay(data.now());
        long caller = callerRemaining(store, callerMod, day);
        // For example, with 300 left for the caller, 1000 left in the global sibling budget and
        // 200 in the reserve, the answer is 200; the outer max keeps a negative balance from
        // showing as below zero.
        return Math.max(0, Math.min(caller, Math.min(
                data.budgetRemaining(BudgetKind.SIBLING), data.balance(SystemAccountId.RESERVE))));
    }

    /** The transfer fee for an amount under the configured percentage. */
    public static long feeFor(long amount) {
        // SiblingRules.fee returns zero when the configured percentage is zero or below.
        return SiblingRules.fee(amount, EconomyConfig.SIBLING_TRANSFER_FEE_PERCENT.get());
    }

    /** Effective caller cap, after the configured exception map. */
    public static long callerLimit(String callerMod) {
        String raw = EconomyConfig.SIBLING_CALLER_BUDGETS.get();
        // Objects.equals also treats a null config value as unchanged after the first null is
        // seen, so parsing runs only when the text actually differs.
        if (!Objects.equals(raw, overridesText)) {
            // The map is written before the text, so the text is only marked current once its
            // parsed map is in place.
            overrides = SiblingRules.parseBudgets(raw);
            overridesText = raw;
        }
        // An override of zero blocks the caller entirely; a caller without an override falls back
        // to the default daily budget.
        return SiblingRules.callerLimit(callerMod, EconomyConfig.SIBLING_CALLER_DAILY_BUDGET.get(), overrides);
    }

    /**
     * Applies every non-transactional guard. A {@code null} return is the only signal to proceed to a
     * mutating plan.
     */
    private static EconomyResult guard(
            EconomyStore store, String callerMod, Set<String> declaredReasons, String reason, String requestKey) {
        // Format checks come first, so malformed input is reported as INVALID even when the store
        // is missing or the economy is frozen.
        if (!SiblingRules.validModId(callerMod) || declaredReasons == null
                || !SiblingRules.validReason(reason)
                || (requestKey != null && !SiblingRules.validRequestKey(requestKey))) {
            return EconomyResult.INVALID;
        }
        // The reason must be one the caller declared.
        if (!declaredReasons.contains(reason)) return EconomyResult.UNKNOWN_REASON;
        if (store == null) return EconomyResult.UNAVAILABLE;
        if (EconomyHealth.frozen()) return EconomyResult.FROZEN;
        // A replayed key returns DUPLICATE before the limiter is consulted, so replays cost the
        // caller no rate-limit token.
        if (requestKey != null && store.sibling().seen(callerMod, requestKey, store.ledger().now())) {
            return EconomyResult.DUPLICATE;
        }
        // Runs last, so a token is taken only by calls that passed every other guard; later budget
        // or ledger refusals do not return it.
        if (!limiter.tryAcquire(callerKey(callerMod), RateLimiter.Budget.SIBLING)) {
            return EconomyResult.RATE_LIMITED;
        }
        return null;
    }

    private static EconomyResult budget(
            EconomyStore store, String callerMod, UUID player, long amount, long day) {
        EconomySavedData data = store.ledger();
        // The order of these checks fixes which reason is reported when several limits are
        // exceeded at once: reserve, then caller, then global sibling budget, then the player cap.
        if (amount > data.balance(SystemAccountId.RESERVE)) return EconomyResult.RESERVE_SHORT;
        if (amount > callerRemaining(store, callerMod, day)) return EconomyResult.CALLER_BUDGET_SPENT;
        if (amount > data.budgetRemaining(BudgetKind.SIBLING)) return EconomyResult.SIBLING_BUDGET_SPENT;
        if (playerCapOn()) {
            long cap = EconomyConfig.SIBLING_PER_PLAYER_DAILY_CAP.get();
            long used = store.sibling().playerUsed(player, day);
            // Testing used >= cap first keeps cap - used non-negative; for example, with a cap of
            // 500 and 450 used, a payout of 100 exceeds the 50 left and is refused.
            if (used >= cap || amount > cap - used) return EconomyResult.PLAYER_CAP_REACHED;
        }
        // Checks the counter store has room to record this payout before any credits move.
        if (!store.sibling().hasRoom(callerMod, playerCapOn() ? player : null, day)) {
            return EconomyResult.RATE_LIMITED;
        }
        long current = data.getBalance(new PlayerAccountId(player), NeroEconomyCommon.CREDITS);
        // Comparing against Long.MAX_VALUE - current avoids computing current + amount, which
        // could wrap past the maximum.
        if (Long.MAX_VALUE - current < amount) return EconomyResult.OVERFLOW;
        return EconomyResult.APPLIED;
    }

    private static long callerRemaining(EconomyStore store, String callerMod, long day) {
        // Floored at zero, so a lowered limit below what was already used reads as nothing left
        // rather than a negative amount.
        return Math.max(0, callerLimit(callerMod) - store.sibling().callerUsed(callerMod, day));
    }

    private static boolean playerCapOn() {
        return EconomyConfig.SIBLING_PER_PLAYER_DAILY_CAP.get() > 0;
    }

    /** A deterministic rate limiter key for a caller mod. */
    static UUID callerKey(String callerMod) {
        // A name-based UUID from a fixed prefix plus the mod id, so the same caller always maps to
        // the same limiter bucket.
        return UUID.nameUUIDFromBytes(("neroeconomy-caller:" + callerMod).getBytes(StandardCharsets.UTF_8));
    }

    static EconomyResult map(LedgerResult result) {
        // A null ledger result is reported as UNAVAILABLE rather than as a failure of the request
        // itself.
        if (result == null) return EconomyResult.UNAVAILABLE;
        return switch (result) {
            case APPLIED -> EconomyResult.APPLIED;
            case INVALID -> EconomyResult.INVALID;
            case FROZEN -> EconomyResult.FROZEN;
            case UNAVAILABLE -> EconomyResult.UNAVAILABLE;
            case INSUFFICIENT_FUNDS -> EconomyResult.INSUFFICIENT_FUNDS;
            case FUNDS_LOCKED -> EconomyResult.FUNDS_LOCKED;
            case RESERVE_SHORT -> EconomyResult.RESERVE_SHORT;
            // The ledger's generic budget result is reported with the sibling-specific code, since
            // every plan here runs on behalf of a sibling caller.
            case BUDGET_SPENT -> EconomyResult.SIBLING_BUDGET_SPENT;
            case OVERFLOW -> EconomyResult.OVERFLOW;
        };
    }

    private static EconomyResult finish(
            String callerMod, String reason, String operation, EconomyResult result) {
        // Logged at debug level only, with the operation, caller, reason and outcome, and no
        // player or amount.
        NeroEconomyCommon.LOGGER.debug("[NeroEconomy] Sibling {} {}/{}: {}",
                operation, callerMod, reason, result);
        return result;
    }
}
