/*
 * Carries out a locked direct trade. It first checks that the economy is usable, that each side's
 * escrowed goods still match what was offered, and that both sides can pay. It then moves credits
 * through the ledger, and only after that releases each escrow to the other side's receiver. Each
 * payer is taxed through Fees, and the tax goes to the reserve account. The outcome is a Result
 * whose translation key can be worded for the viewing side. When the payment needs two separate
 * ledger plans and the second fails, the first is reversed with an undo plan.
 */
package za.co.weldedor.neroeconomy.direct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.book.GoodsReceiver;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.Fees;
import za.co.weldedor.neroeconomy.economy.LedgerPlan;
import za.co.weldedor.neroeconomy.economy.LedgerResult;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.trade.Accounts;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

public final class TradeSwap {

    public enum Result {

        OK(null, "ok"),

        FROZEN(null, "frozen"),

        ESCROW_CHANGED(null, "escrow_changed"),

        FIRST_SHORT(TradeSession.Side.FIRST, "short"),

        SECOND_SHORT(TradeSession.Side.SECOND, "short"),

        FIRST_LOCKED(TradeSession.Side.FIRST, "funds_locked"),

        SECOND_LOCKED(TradeSession.Side.SECOND, "funds_locked"),

        LEDGER(null, "ledger"),

        MARKET_CLOSED(null, "market_closed");

        private final TradeSession.Side side;

        private final String word;

        Result(TradeSession.Side side, String word) {
            this.side = side;
            this.word = word;
        }

        public boolean ok() {
            return this == OK;
        }

        public TradeSession.Side side() {
            return side;
        }

        /**
         * FROZEN and MARKET_CLOSED use shared keys, and side-specific results get a suffix. For
         * example, FIRST_SHORT gives ...swap.short.you to FIRST and ...swap.short.them to SECOND.
         */
        public String translationKey(TradeSession.Side viewer) {
            if (this == FROZEN) {
                return "message.neroeconomy.frozen";
            }

            if (this == MARKET_CLOSED) {
                return "message.neroeconomy.market_closed";
            }
            String key = "message.neroeconomy.direct_trade.swap." + word;
            return side == null ? key : key + (side == viewer ? ".you" : ".them");
        }
    }

    public record Terms(long firstCredits, long secondCredits, long firstTax, long secondTax) {

        public long credits(TradeSession.Side side) {
            return side == TradeSession.Side.FIRST ? firstCredits : secondCredits;
        }

        public long tax(TradeSession.Side side) {
            return side == TradeSession.Side.FIRST ? firstTax : secondTax;
        }

        /**
         * A side receives the other side's offer less the tax charged on it. With first 1000 taxed
         * 50 and second 200 taxed 10, FIRST receives 190 and SECOND 950, so net(FIRST) is -810 and
         * net(SECOND) is 750.
         */
        public long receives(TradeSession.Side side) {
            return credits(side.other()) - tax(side.other());
        }

        public long net(TradeSession.Side side) {
            return receives(side) - credits(side);
        }
    }

    public record Outcome(Result result, Terms terms, List<Lot> first, List<Lot> second) {

        /**
         * A refused outcome carries no terms and empty lot lists.
         */
        static Outcome refused(Result result) {
            return new Outcome(result, null, List.of(), List.of());
        }

        public boolean ok() {
            return result.ok();
        }
    }

    private TradeSwap() {
    }

    /**
     * Negative offers are floored at zero before Fees.fee computes each side's tax at taxPercent.
     */
    public static Terms terms(long firstCredits, long secondCredits, double taxPercent) {
        long first = Math.max(0L, firstCredits);
        long second = Math.max(0L, secondCredits);
        return new Terms(first, second, Fees.fee(first, taxPercent), Fees.fee(second, taxPercent));
    }

    public static List<LedgerPlan> plans(AccountId first, AccountId second, Terms terms) {
        // There is nothing to move when neither side offers credits.
        if (terms.firstCredits() == 0L && terms.secondCredits() == 0L) {
            return List.of();
        }

        // Both sides end up paying out more than they receive: each payment becomes its own plan.
        if (terms.net(TradeSession.Side.FIRST) < 0L && terms.net(TradeSession.Side.SECOND) < 0L) {
            // This happens, for example, when both offer 100 with a tax of 5 each, leaving each
            // net -5. Two plans let pay tell which payer failed and reverse the first payment if
            // the second fails.
            return List.of(pays(LedgerPlan.builder(), first, second, terms.firstCredits(), terms.firstTax()).build(),
                    pays(LedgerPlan.builder(), second, first, terms.secondCredits(), terms.secondTax()).build());
        }

        // Otherwise both payments go into one plan and through a single store.execute call, so a
        // failure cannot be pinned on one side.
        LedgerPlan.Builder plan = LedgerPlan.builder();
        pays(plan, first, second, terms.firstCredits(), terms.firstTax());
        pays(plan, second, first, terms.secondCredits(), terms.secondTax());
        return List.of(plan.build());
    }

    private static LedgerPlan.Builder pays(LedgerPlan.Builder plan, AccountId payer, AccountId payee,
                                           long credits, long tax) {
        // The payee gets credits minus tax and the reserve gets the tax, so the payer is debited
        // the full offer. Zero-value legs are skipped.
        if (credits - tax > 0L) {
            plan.move(payer, payee, credits - tax, TransactionType.PLAYER_PAYMENT);
        }
        if (tax > 0L) {
            plan.movePlayerFacing(payer, SystemAccountId.RESERVE, tax, TransactionType.TRADE_TAX);
        }
        return plan;
    }

    /**
     * Reverses pays leg by leg, taking the net amount back from the payee and the tax back from
     * the reserve.
     */
    private static LedgerPlan undo(AccountId payer, AccountId payee, long credits, long tax) {
        LedgerPlan.Builder plan = LedgerPlan.builder();
        if (credits - tax > 0L) {
            plan.move(payee, payer, credits - tax, TransactionType.PLAYER_PAYMENT);
        }
        if (tax > 0L) {
            plan.move(SystemAccountId.RESERVE, payer, tax, TransactionType.TRADE_TAX);
        }
        return plan.build();
    }

    public static Result affordable(EconomySavedData ledger, AccountId first, AccountId second, Terms terms) {
        // FIRST is checked before SECOND, so when both fall short only FIRST's problem is
        // reported.
        Result firstCheck = affordable(ledger, first, terms.firstCredits(), Result.FIRST_SHORT, Result.FIRST_LOCKED);
        if (!firstCheck.ok()) {
            return firstCheck;
        }
        return affordable(ledger, second, terms.secondCredits(), Result.SECOND_SHORT, Result.SECOND_LOCKED);
    }

    private static Result affordable(EconomySavedData ledger, AccountId account, long credits,
                                     Result tooLittle, Result locked) {
        UUID player = Accounts.player(account);
        if (credits <= 0L) {
            return Result.OK;
        }
        if (player == null || ledger.getBalance(player, NeroEconomyCommon.CREDITS) < credits) {
            return tooLittle;
        }
        return ledger.spendable(player) < credits ? locked : Result.OK;
    }

    public static Outcome execute(EconomyStore store, TradeEnv env,
                                  AccountId first, long firstCredits, List<Lot> firstGives, GoodsReceiver firstReceiver,
                                  AccountId second, long secondCredits, List<Lot> secondGives, GoodsReceiver secondReceiver) {
        if (EconomyHealth.frozen()) {
            return Outcome.refused(Result.FROZEN);
        }

        // With a null store, the market check is skipped and the null is caught below as LEDGER.
        if (store != null && store.marketClosed()) {
            return Outcome.refused(Result.MARKET_CLOSED);
        }
        if (store == null || env == null || first == null || second == null || first.equals(second)
                || firstReceiver == null || secondReceiver == null || firstGives == null || secondGives == null
                || firstCredits < 0L || secondCredits < 0L
                || firstCredits > TradeSession.MAX_CREDITS || secondCredits > TradeSession.MAX_CREDITS) {
            return Outcome.refused(Result.LEDGER);
        }

        TradeEscrowSection escrow = store.tradeEscrow();

        // Compares each side's escrow with what was offered, by item key and count, so any change
        // to the goods refuses the swap before credits move.
        if (!sameGoods(escrow.held(first), firstGives) || !sameGoods(escrow.held(second), secondGives)) {
            return Outcome.refused(Result.ESCROW_CHANGED);
        }

        Terms terms = terms(firstCredits, secondCredits, env.settings().tradeTaxPercent());
        Result affordable = affordable(store.ledger(), first, second, terms);
        if (!affordable.ok()) {
            return Outcome.refused(affordable);
        }

        // Credits move before any goods are released, so a failed payment leaves both escrows in
        // place.
        Result paid = pay(store, first, second, terms);
        if (!paid.ok()) {
            return Outcome.refused(paid);
        }

        // Each side's escrow goes to the other side's receiver, and the returned lists record what
        // each side gave.
        List<Lot> fromFirst = escrow.release(first);
        List<Lot> fromSecond = escrow.release(second);
        for (Lot lot : fromFirst) {
            secondReceiver.give(lot);
        }
        for (Lot lot : fromSecond) {
            firstReceiver.give(lot);
        }
        return new Outcome(Result.OK, terms, fromFirst, fromSecond);
    }

    private static Result pay(EconomyStore store, AccountId first, AccountId second, Terms terms) {
        List<LedgerPlan> plans = plans(first, second, terms);
        if (plans.isEmpty()) {
            return Result.OK;
        }

        LedgerResult moved = store.execute(plans.get(0));
        if (!moved.ok()) {
            // A single combined plan cannot name a payer, so its failure maps to LEDGER. With two
            // plans, the first is FIRST's payment.
            return reason(moved, plans.size() == 1 ? null : TradeSession.Side.FIRST);
        }
        if (plans.size() == 1) {
            return Result.OK;
        }

        LedgerResult rest = store.execute(plans.get(1));
        if (rest.ok()) {
            return Result.OK;
        }

        // SECOND's payment failed after FIRST's went through, so FIRST's payment is reversed. If
        // the reversal also fails, only a warning is logged and FIRST's payment stays.
        if (!store.execute(undo(first, second, terms.firstCredits(), terms.firstTax())).ok()) {
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] A direct trade's credits could not be moved for one side and the other side's could not be put back; the ledger still balances, but one payment stands.");
        }
        return reason(rest, TradeSession.Side.SECOND);
    }

    private static Result reason(LedgerResult result, TradeSession.Side payer) {
        // FROZEN is reported whatever the payer, and only FUNDS_LOCKED and INSUFFICIENT_FUNDS are
        // attributed to a side.
        if (result == LedgerResult.FROZEN) {
            return Result.FROZEN;
        }
        if (payer == null) {
            return Result.LEDGER;
        }
        return switch (result) {
            case FUNDS_LOCKED -> payer == TradeSession.Side.FIRST ? Result.FIRST_LOCKED : Result.SECOND_LOCKED;
            case INSUFFICIENT_FUNDS -> payer == TradeSession.Side.FIRST ? Result.FIRST_SHORT : Result.SECOND_SHORT;
            default -> Result.LEDGER;
        };
    }

    /**
     * Releases everything the owner has in escrow to the receiver. With any null argument, nothing
     * is released and an empty list is returned.
     */
    public static List<Lot> giveBack(EconomyStore store, AccountId owner, GoodsReceiver receiver) {
        if (store == null || owner == null || receiver == null) {
            return List.of();
        }
        List<Lot> lots = store.tradeEscrow().release(owner);
        for (Lot lot : lots) {
            receiver.give(lot);
        }
        return lots;
    }

    /**
     * Sums counts per key, adding held lots and subtracting expected ones, so order and stack
     * splitting do not matter. Two held lots of 32 against one expected lot of 64 with the same
     * key balance to 0. A null expected lot fails the match.
     */
    static boolean sameGoods(List<Lot> held, List<Lot> expected) {
        Map<Lot.Key, Long> balance = new HashMap<>();
        for (Lot lot : held) {
            balance.merge(lot.key(), (long) lot.count(), Long::sum);
        }
        for (Lot lot : expected) {
            if (lot == null) {
                return false;
            }
            balance.merge(lot.key(), (long) -lot.count(), Long::sum);
        }
        for (long left : balance.values()) {
            if (left != 0L) {
                return false;
            }
        }
        return true;
    }
}
