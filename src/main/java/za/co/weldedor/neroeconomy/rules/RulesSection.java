package za.co.weldedor.neroeconomy.rules;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.book.BookResult;
import za.co.weldedor.neroeconomy.book.BookSection;
import za.co.weldedor.neroeconomy.book.BuyOrder;
import za.co.weldedor.neroeconomy.book.GoodsOrigin;
import za.co.weldedor.neroeconomy.book.GoodsReceiver;
import za.co.weldedor.neroeconomy.book.OrderSource;
import za.co.weldedor.neroeconomy.book.Placed;
import za.co.weldedor.neroeconomy.book.RuleOrders;
import za.co.weldedor.neroeconomy.book.SellOrder;
import za.co.weldedor.neroeconomy.book.Traded;
import za.co.weldedor.neroeconomy.book.VaultGoods;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.EscrowHolder;
import za.co.weldedor.neroeconomy.economy.EscrowMath;
import za.co.weldedor.neroeconomy.economy.Fees;
import za.co.weldedor.neroeconomy.economy.LedgerPlan;
import za.co.weldedor.neroeconomy.economy.LedgerResult;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.market.MarketLimits;
import za.co.weldedor.neroeconomy.trade.Accounts;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

/**
 * Standing orders: a player states what they want bought or sold, and each
 * evaluation pass keeps doing it through real order-book orders.
 *
 * <p>Goods are taken from and returned to the rule's bound inventory; a buy
 * rule's funds are escrowed from the owner's wallet and refunded to it. Pausing
 * withdraws the resting order; deleting it also refunds the standing escrow.
 *
 * <p>Per-day quantity and the per-account daily value cap are checked inside
 * each locked pass and reset on the economy day.
 *
 * Thread-safety: per-operation synchronization on this section.
 */
public final class RulesSection extends EconomySection implements EscrowHolder, RuleOrders {

    public static final Codec<RulesSection> CODEC = codec();

    /** The baseline binding: the owner's vault, always. */
    public static final String VAULT = "vault";

    /** The largest total a sell rule may carry. */
    public static final long MAX_TOTAL_QUANTITY = 1_000_000L;

    /** The longest accepted binding name. */
    public static final int MAX_BINDING_LENGTH = 128;

    /** How many resting asks one evaluation may sweep before the pass ends. */
    private static final int MAX_SWEEP_FILLS = 8;

    /**
     * Equals Long.MIN_VALUE, so the first evaluatePending call opens a fresh budget for any real
     * tick id.
     */
    private static final long NO_TICK = Long.MIN_VALUE;

    // ---- state (guarded by this section) ----

    private final Map<UUID, Rule> rules = new LinkedHashMap<>();
    /** resting order id -> owning rule id (the live reference). */
    private final Map<UUID, UUID> byOrder = new HashMap<>();
    /** target item id -> rule ids (change events are item-level). */
    private final Map<String, Set<UUID>> byItem = new HashMap<>();
    /** target tag id -> rule ids. */
    private final Map<String, Set<UUID>> byTag = new HashMap<>();
    /** owner -> number of their rules (the cap is on rules per player). */
    private final Map<AccountId, Integer> counts = new HashMap<>();
    /**
     * Kept apart from each rule's own paused flag. Resuming all clears only this set, so rules
     * paused one by one stay paused in evaluate.
     */
    private final Set<AccountId> pausedAll = new LinkedHashSet<>();
    /** Rule-fill value per account for its latest economy day. */
    private final Map<AccountId, DayValue> dayValues = new LinkedHashMap<>();
    /** Rule ids waiting for an evaluation pass, FIFO. */
    private final LinkedHashSet<UUID> pending = new LinkedHashSet<>();
    /** Items reported changed since the last fold (see {@link #changed}). */
    private final LinkedHashSet<String> dirtyItems = new LinkedHashSet<>();
    /** Sequence handed to the next new rule. */
    private long nextSequence = 1L;
    /** The evaluation tick the budget below belongs to. */
    private long budgetTick = NO_TICK;
    private int budgetUsed;

    // ---- commands ----

    /** A consistent copy of one rule, or {@code null}. */
    public synchronized TradeRule rule(UUID id) {
        var held = id == null ? null : rules.get(id);
        return held == null ? null : held.view();
    }

    /** This account's rules, oldest first. An empty list is never an error. */
    public synchronized List<TradeRule> rulesOf(AccountId owner) {
        var out = new ArrayList<TradeRule>();
        for (var held : rules.values()) {
            if (held.owner.equals(owner)) {
                out.add(held.view());
            }
        }
        return out;
    }

    /** How many standing orders this account owns: the cap's counter. */
    public synchronized int count(AccountId owner) {
        return counts.getOrDefault(owner, 0);
    }

    /** Rules on the books, all owners. */
    public synchronized int size() {
        return rules.size();
    }

    /** Whether this account has paused all of its own rules. */
    public synchronized boolean pausedAll(AccountId owner) {
        return owner != null && pausedAll.contains(owner);
    }

    /** Rules waiting to be considered right now (the per-tick budget spreads
     * them across ticks). */
    public synchronized int waiting() {
        return pending.size();
    }

    /** Whether any rule or changed item is waiting. */
    public synchronized boolean hasWork() {
        return !pending.isEmpty() || !dirtyItems.isEmpty();
    }

    /** Today's rule-fill value for an account, for the management screen. */
    public synchronized long valueToday(AccountId owner, long now) {
        var v = dayValues.get(owner);
        return v != null && v.day() == EconomySavedData.economyDay(now) ? v.value() : 0L;
    }

    // ---- EscrowHolder ----

    @Override
    public synchronized long escrowObligations() {
        long total = 0;
        for (var held : rules.values()) {
            // Only the budget counts. Coin placed on a resting bid leaves the budget (see
            // keepBuying) and returns on release or close, so the book accounts for it while it
            // rests.
            total = EscrowMath.total(total, held.budget);
        }
        return total;
    }

    /** Nothing standing and nothing waiting: retirement may drop the section. */
    @Override
    public synchronized boolean isEmpty() {
        // A section that has issued any sequence stays non-empty. Dropping it would restart
        // sequences at 1.
        return rules.isEmpty() && pausedAll.isEmpty() && dayValues.isEmpty()
                && pending.isEmpty() && dirtyItems.isEmpty() && nextSequence == 1L;
    }

    // ---- commands in ----

    /**
     * Add a standing order; a buy escrows its full spend from the owner.
     *
     * @param binding {@link #VAULT} or a registered binder's placement id
     * @param presetId a preset rule id; {@code null} mints one
     */
    public synchronized RuleOutcome add(TradeEnv env, AccountId owner, RuleSide side, boolean tag,
            String target, long limitPrice, int perDay, long total, String binding, UUID presetId) {
        var store = owner();
        if (EconomyHealth.frozen()) return RuleOutcome.refused(RuleResult.FROZEN);
        if (store == null || env == null) return RuleOutcome.refused(RuleResult.INVALID);
        // Any failed check refuses with INVALID before any coin moves.
        if (owner == null || !(owner instanceof PlayerAccountId)
                || side == null || target == null || target.isBlank()
                || target.length() > 256
                || limitPrice < 1L
                || perDay < 1 || perDay > 2304
                || total < 1
                || binding == null || binding.isBlank() || binding.length() > MAX_BINDING_LENGTH
                || (side == RuleSide.SELL && total > MAX_TOTAL_QUANTITY)
                || (presetId != null && (rules.containsKey(presetId) || byOrder.containsKey(presetId)))) {
            return RuleOutcome.refused(RuleResult.INVALID);
        }
        if (tag) {
            if (!env.items().tagKnown(target)) return RuleOutcome.refused(RuleResult.UNKNOWN_TAG);
        } else {
            if (!env.items().known(target)) return RuleOutcome.refused(RuleResult.UNKNOWN_ITEM);
            if (!env.items().tradeable(target)) return RuleOutcome.refused(RuleResult.UNTRADEABLE);
        }
        if (!VAULT.equals(binding)) {
            var binder = env.ruleBinder();
            if (binder == null || binder.resolve(store, env, owner, binding) == null) {
                return RuleOutcome.refused(RuleResult.UNKNOWN_BINDING);
            }
        }
        // The rule cap is checked before escrow, so a refused add never takes coin.
        if (!MarketLimits.withinCap(count(owner), 1, env.settings().maxRules())) {
            return RuleOutcome.refused(RuleResult.LIMIT_REACHED);
        }
        long now = store.ledger().now();
        // For a buy, total, done and budget are coin, and done grows by what was paid. For a sell,
        // total and done count items. That is why MAX_TOTAL_QUANTITY only limits sells.
        boolean buys = side == RuleSide.BUY;
        if (buys) {
            // Buys escrow their full total up front. A failed transfer refuses without creating
            // the rule.
            var moved = store.execute(LedgerPlan.of(owner, SystemAccountId.ESCROW, total,
                    TransactionType.MARKET_ESCROW));
            if (!moved.ok()) return RuleOutcome.refused(reason(moved));
        }
        var rule = new Rule(presetId != null ? presetId : freshId(), owner, side, tag, target,
                limitPrice, perDay, total, binding, nextSequence++, now);
        // Stamped with today's day so the first rollDay does not reset anything.
        rule.day = EconomySavedData.economyDay(now);
        rule.budget = buys ? total : 0L;
        put(rule);
        // Queued so the first pass places the order.
        pending.add(rule.id);
        setDirty();
        return new RuleOutcome(RuleResult.OK, rule.view(), buys ? total : 0L, 0L, false);
    }

    /**
     * Raise a rule's total; a buy escrows the extra into its budget.
     */
    public synchronized RuleOutcome raise(TradeEnv env, AccountId owner, UUID id, long extra) {
        var store = owner();
        if (EconomyHealth.frozen()) return RuleOutcome.refused(RuleResult.FROZEN);
        if (store == null || env == null || extra < 1) {
            return RuleOutcome.refused(RuleResult.INVALID);
        }
        var rule = own(owner, id);
        if (rule == null) return RuleOutcome.refused(RuleResult.NOT_FOUND);
        // Guards the addition against overflow before applying the sell-side ceiling.
        if (Long.MAX_VALUE - rule.total < extra
                || (rule.side == RuleSide.SELL && rule.total + extra > MAX_TOTAL_QUANTITY)) {
            return RuleOutcome.refused(RuleResult.INVALID);
        }
        boolean buys = rule.side == RuleSide.BUY;
        // Escrow happens before the total changes, so a failed transfer leaves the rule as it was.
        if (buys) {
            var moved = store.execute(LedgerPlan.of(owner, SystemAccountId.ESCROW, extra,
                    TransactionType.MARKET_ESCROW));
            if (!moved.ok()) return RuleOutcome.refused(reason(moved));
            rule.budget += extra;
        }
        rule.total += extra;
        pending.add(rule.id);
        setDirty();
        return new RuleOutcome(RuleResult.OK, rule.view(), buys ? extra : 0L, 0L, false);
    }

    /**
     * Stop and remove: withdraw the resting order (returning its goods), refund
     * all standing escrow to the owner's wallet or, failing that, as a credit
     * claim, then delete the record.
     */
    public synchronized RuleOutcome delete(TradeEnv env, AccountId owner, UUID id) {
        var store = owner();
        if (EconomyHealth.frozen()) return RuleOutcome.refused(RuleResult.FROZEN);
        if (store == null || env == null) return RuleOutcome.refused(RuleResult.INVALID);
        var rule = own(owner, id);
        if (rule == null) return RuleOutcome.refused(RuleResult.NOT_FOUND);
        // The resting order is withdrawn first, so its escrow flows back into the budget and the
        // refund below covers all of it.
        var inventory = inventory(env, store, rule);
        withdraw(env, store, rule, inventory);
        long refund = rule.budget;
        boolean queued = false;
        // The refund tries the wallet first, then a credit claim. If both fail, the record is kept
        // paused with its budget, so the escrow is still counted in escrowObligations.
        if (refund > 0 && !store.execute(LedgerPlan.of(SystemAccountId.ESCROW, owner, refund,
                TransactionType.ESCROW_REFUND)).ok()) {
            var player = Accounts.player(owner);
            if (player == null
                    || !store.market().addCreditClaim(player, refund, TransactionType.ESCROW_REFUND)) {
                // Neither refund path worked: the record survives, paused with its escrow.
                rule.paused = true;
                rule.status = RuleStatus.PAUSED;
                setDirty();
                return RuleOutcome.refused(RuleResult.REFUND_BLOCKED);
            }
            queued = true;
        }
        // The budget is zeroed before the view is taken, so the returned copy shows no escrow left
        // behind.
        rule.budget = 0L;
        var removed = rule.view();
        remove(rule);
        setDirty();
        return new RuleOutcome(RuleResult.OK, removed, 0L, refund, queued);
    }

    /** Pause or resume one rule: a pause withdraws the resting order within
     * this call; a resume queues the rule for evaluation. */
    public synchronized RuleOutcome setPaused(TradeEnv env, AccountId owner, UUID id, boolean paused) {
        var store = owner();
        if (EconomyHealth.frozen()) return RuleOutcome.refused(RuleResult.FROZEN);
        if (store == null || env == null) return RuleOutcome.refused(RuleResult.INVALID);
        var rule = own(owner, id);
        if (rule == null) return RuleOutcome.refused(RuleResult.NOT_FOUND);
        // The flag is set before withdrawing. Resuming only queues the rule; evaluation places any
        // order.
        rule.paused = paused;
        if (paused) {
            withdraw(env, store, rule, inventory(env, store, rule));
            rule.status = RuleStatus.PAUSED;
        } else {
            pending.add(rule.id);
        }
        setDirty();
        return RuleOutcome.of(rule.view());
    }

    /** Pause or resume every rule of this account; returns how many rules were
     * touched, or the account's rule count when the flag was already set. */
    public synchronized int setPausedAll(TradeEnv env, AccountId owner, boolean paused) {
        var store = owner();
        if (store == null || env == null || owner == null || EconomyHealth.frozen()) return 0;
        // No change means the account was already in that state, and no rule is touched.
        boolean changed = paused ? pausedAll.add(owner) : pausedAll.remove(owner);
        if (!changed) return count(owner);
        int touched = 0;
        for (var held : rules.values()) {
            if (!held.owner.equals(owner)) continue;
            touched++;
            if (paused) {
                withdraw(env, store, held, inventory(env, store, held));
                held.status = RuleStatus.PAUSED;
            } else {
                pending.add(held.id);
            }
        }
        setDirty();
        return touched;
    }

    private Rule own(AccountId owner, UUID id) {
        var rule = id == null || owner == null ? null : rules.get(id);
        return rule == null || !rule.owner.equals(owner) ? null : rule;
    }

    /**
     * Other ledger refusals collapse to INVALID.
     */
    private static RuleResult reason(LedgerResult refusal) {
        return switch (refusal) {
            case FROZEN -> RuleResult.FROZEN;
            case FUNDS_LOCKED -> RuleResult.FUNDS_LOCKED;
            case INSUFFICIENT_FUNDS -> RuleResult.INSUFFICIENT_FUNDS;
            default -> RuleResult.INVALID;
        };
    }

    // ---- evaluation ----

    /** Schedule every rule for the next pass. */
    public synchronized void enqueueAll() {
        boolean added = false;
        for (var id : rules.keySet()) {
            added |= pending.add(id);
        }
        if (added) setDirty();
    }

    /** Enqueue one rule for re-evaluation and persist the queue. */
    public synchronized void enqueue(UUID id) {
        if (id != null && rules.containsKey(id) && pending.add(id)) setDirty();
    }

    /** This account's first rule bound to one placement, if any. */
    public synchronized TradeRule boundTo(AccountId owner, String binding) {
        if (owner == null || binding == null) return null;
        for (var held : rules.values()) {
            if (held.owner.equals(owner) && held.binding.equals(binding)) {
                return held.view();
            }
        }
        return null;
    }

    /** Every rule bound to one placement, any owner. */
    public synchronized List<TradeRule> boundTo(String binding) {
        var out = new ArrayList<TradeRule>();
        if (binding == null) return out;
        for (var held : rules.values()) {
            if (held.binding.equals(binding)) {
                out.add(held.view());
            }
        }
        return out;
    }

    /**
     * One evaluation tick: fold in whatever changed since the last, then
     * consider at most {@code ruleEvaluationsPerTick} rules, FIFO. When the
     * budget runs out, the rest waits, in order, for the next tick.
     */
    public synchronized int evaluatePending(TradeEnv env, long tickId) {
        var store = owner();
        if (store == null || env == null || EconomyHealth.frozen() || marketClosed()) return 0;
        foldChanges(env);
        // A new tick opens a fresh budget; repeated calls within a tick share it.
        if (tickId != budgetTick) {
            budgetTick = tickId;
            budgetUsed = 0;
        }
        // A negative setting counts as zero: nothing is evaluated and the queue keeps its order.
        int limit = Math.max(0, env.settings().ruleEvaluationsPerTick());
        int evaluated = 0;
        // This snapshot is needed because evaluation can re-add ids to pending through filled and
        // closed. Each id is removed before its rule runs, so a rule re-queued by its own fills
        // waits for a later turn instead of looping.
        var turn = new ArrayList<>(pending);
        long now = store.ledger().now();
        for (var id : turn) {
            // Ids not reached stay in pending, still in FIFO order, for the next tick.
            if (budgetUsed >= limit) break;
            pending.remove(id);
            var rule = rules.get(id);
            // An id whose rule was deleted is dropped without using budget.
            if (rule == null) continue;
            budgetUsed++;
            evaluated++;
            evaluate(env, store, rule, now);
        }
        // A non-empty turn means ids were removed from pending, so the queue is persisted even
        // when no rule ran.
        if (evaluated > 0 || !turn.isEmpty()) setDirty();
        return evaluated;
    }

    /** Wake every rule targeting a changed item or one of its tags. Repeats
     * collapse into the dedup of {@link #pending}. */
    private void foldChanges(TradeEnv env) {
        if (dirtyItems.isEmpty()) return;
        for (var item : dirtyItems) {
            var hit = byItem.get(item);
            if (hit != null) pending.addAll(hit);
            // With no tag rules, the tag lookup per item is skipped.
            if (byTag.isEmpty()) continue;
            // Tags are visited in sorted order so wake-ups are queued deterministically.
            for (var tag : new TreeSet<>(env.items().tagsOf(item))) {
                var bound = byTag.get(tag);
                if (bound != null) pending.addAll(bound);
            }
        }
        dirtyItems.clear();
        setDirty();
    }

    /**
     * One rule, one pass. Order: paused → unreachable inventory → the owner's
     * value cap → sell, tag sweep, or item buy.
     */
    private void evaluate(TradeEnv env, EconomyStore store, Rule rule, long now) {
        long today = EconomySavedData.economyDay(now);
        rollDay(rule, today);
        var inventory = inventory(env, store, rule);
        RuleStatus status;
        // Pause is checked first, so a paused rule never places an order even with value left.
        // Each blocked branch withdraws any resting order.
        if (rule.paused || pausedAll.contains(rule.owner)) {
            withdraw(env, store, rule, inventory);
            status = RuleStatus.PAUSED;
        } else if (!inventory.reachable()) {
            withdraw(env, store, rule, inventory);
            status = RuleStatus.UNREACHABLE;
        } else if (valueLeft(env, rule.owner, today) <= 0) {
            withdraw(env, store, rule, inventory);
            status = RuleStatus.DAILY_CAP;
        } else if (rule.side == RuleSide.SELL) {
            status = keepSelling(env, store, rule, inventory, today, now);
        } else if (rule.tag) {
            status = sweep(env, store, rule, inventory, today, now);
        } else {
            status = keepBuying(env, store, rule, inventory, today, now);
        }
        setStatus(env, rule, status);
    }

    /** The buy rule's single resting order: leave a live one standing, and
     * place a new bid only when none stands. */
    private RuleStatus keepBuying(TradeEnv env, EconomyStore store, Rule rule,
            RuleInventory inventory, long today, long now) {
        var book = store.book();
        // A live order is left standing at its price. A fresh bid is planned only when none rests.
        if (rule.orderId != null) {
            if (book.buy(rule.orderId) == null) {
                unlink(rule); // gone from the book; this pass plans a fresh bid below
            } else {
                return resting(bestAsk(book, rule, now), rule.limitPrice, true);
            }
        }
        // A spent daily quota waits for the next day without placing an order.
        int fillable = rule.perDay - rule.filledToday;
        if (fillable <= 0) return RuleStatus.RUNNING; // wait for tomorrow
        long fee = Fees.flat(env.settings().listingFee());
        // The budget must cover the fee plus at least one unit at the limit. Example: budget 100,
        // fee 10, limit 30 leaves 90, which buys 3.
        if (rule.budget < fee || rule.budget - fee < rule.limitPrice) {
            return RuleStatus.OUT_OF_BUDGET;
        }
        // Room is checked before placing, so no escrow is taken when there is no room.
        long room = inventory.room(rule.target);
        if (room <= 0) return RuleStatus.STORAGE_FULL; // nothing escrowed: nothing to cancel
        // Units are the smallest of these: the day's remainder, the units the budget affords after
        // the fee, the room, the units the value cap allows, and the book's order cap. Example:
        // perDay 64 with 10 filled gives 54. Budget 1000, fee 10 and limit 25 give 39. Room is 100.
        // A value left of 500 gives 20. The result is 20.
        long quantity = Math.min(
                Math.min(fillable, (rule.budget - fee) / rule.limitPrice),
                Math.min(room, Math.min(valueLeft(env, rule.owner, today) / rule.limitPrice,
                        BookSection.MAX_ORDER_QUANTITY)));
        if (quantity <= 0) return RuleStatus.DAILY_CAP;
        // The order is linked before placing, so any callback keyed by this order id during
        // placement (allowance, filled, deliver) already resolves to the rule.
        var orderId = freshId();
        link(rule, orderId);
        var placed = book.placeBuy(env, rule.owner, rule.target, (int) quantity, rule.limitPrice,
                OrderSource.RULE, true, receiver(env, store, rule, inventory), orderId);
        if (!placed.ok()) {
            unlink(rule); // the placement was refused
            return refused(placed.result());
        }
        // Both the bid's escrow and the listing fee leave the budget. Unused escrow returns
        // through filled refunds, closed or withdraw.
        rule.budget -= placed.escrowed() + placed.listingFee();
        // Zero rested means the bid matched in full or left nothing on the book.
        if (placed.rested() == 0) {
            unlink(rule); // nothing left resting: plan anew next time
            return RuleStatus.RUNNING;
        }
        return placed.filled() > 0
                ? RuleStatus.RUNNING
                : resting(bestAsk(book, rule, now), rule.limitPrice, true);
    }

    /** Sweep priced supply for a tag up to the limit, best ask first; per item,
     * scanning stops at the first ask over the limit. */
    private RuleStatus sweep(TradeEnv env, EconomyStore store, Rule rule,
            RuleInventory inventory, long today, long now) {
        var book = store.book();
        int fillable = rule.perDay - rule.filledToday;
        if (fillable <= 0) return RuleStatus.RUNNING; // wait for tomorrow
        if (rule.budget < 1) return RuleStatus.OUT_OF_BUDGET;
        var asks = new ArrayList<SellOrder>();
        boolean dear = false;
        for (var item : new TreeSet<>(book.itemsOnOffer())) {
            if (!env.items().inTag(item, rule.target) || !env.items().tradeable(item)) continue;
            for (var ask : book.asks(item)) {
                if (ask.owner().equals(rule.owner) || ask.expiresAt() <= now) continue;
                // Each item's asks are read cheapest first. The first ask over the limit ends that
                // item's scan, and dear records that supply existed but was too dear.
                if (ask.unitPrice() > rule.limitPrice) {
                    dear = true;
                    break;
                }
                asks.add(ask);
            }
        }
        // Across items, asks are sorted by price, then by book sequence, then by id, so equal
        // prices always sweep in the same order.
        asks.sort(Comparator.comparingLong(SellOrder::unitPrice)
                .thenComparingLong(SellOrder::sequence)
                .thenComparing(SellOrder::id));
        boolean filled = false;
        boolean full = false;
        boolean priced = false;
        int fills = 0;
        for (var ask : asks) {
            // At most MAX_SWEEP_FILLS fills per pass. The rest waits for the next evaluation.
            if (fillable <= 0 || fills >= MAX_SWEEP_FILLS) break;
            long room = inventory.room(ask.item());
            if (room <= 0) {
                full = true;
                continue; // there may be room for another item, not this one
            }
            // Example: fillable 20, ask lot 12, room 30, budget 500 at price 60 gives 8, value
            // left 300 gives 5. The take is 5.
            long take = Math.min(Math.min(fillable, ask.lot().count()),
                    Math.min(room, Math.min(rule.budget / ask.unitPrice(),
                            valueLeft(env, rule.owner, today) / ask.unitPrice())));
            // A zero take skips only this ask. A cheaper coin limit may still allow a later,
            // different item.
            if (take <= 0) continue; // the coin or the day stops this ask only
            priced = true;
            // A sweep leaves no resting order, so the book is handed the rule id. byReference
            // resolves a rule id directly, which is why rule ids and order ids must never collide.
            var result = book.sweep(env, rule.owner, rule.id, ask.id(), (int) take, rule.budget,
                    receiver(env, store, rule, inventory));
            if (!result.ok()) continue; // this ask failed: try the next
            // Only the local fillable count is reduced here. The daily counters move through the
            // filled callback.
            rule.budget -= result.fill().buyerPaid();
            fillable -= result.fill().quantity();
            fills++;
            filled = true;
        }
        // Precedence: any fill means running. Then an exhausted value cap. Then "asks existed but
        // none could be priced", which is read as full storage if any item lacked room, otherwise
        // out of budget.
        if (filled) return RuleStatus.RUNNING;
        if (valueLeft(env, rule.owner, today) <= 0) return RuleStatus.DAILY_CAP;
        if (!asks.isEmpty() && !priced) {
            return full ? RuleStatus.STORAGE_FULL : RuleStatus.OUT_OF_BUDGET;
        }
        // PRICE_NOT_MET applies only when every candidate was over the limit. An empty market
        // reads as running.
        return dear && asks.isEmpty() ? RuleStatus.PRICE_NOT_MET : RuleStatus.RUNNING;
    }

    /** The sell rule's single resting order: leave a live one standing, and
     * list held goods at the limit only when none stands. */
    private RuleStatus keepSelling(TradeEnv env, EconomyStore store, Rule rule,
            RuleInventory inventory, long today, long now) {
        var book = store.book();
        if (rule.orderId != null) {
            if (book.sell(rule.orderId) == null) {
                unlink(rule); // expired or bought in full
            } else {
                return resting(bestBid(book, rule, now), rule.limitPrice, false);
            }
        }
        long remaining = rule.total - rule.done;
        if (remaining <= 0) return RuleStatus.FILLED;
        int fillable = rule.perDay - rule.filledToday;
        if (fillable <= 0) return RuleStatus.RUNNING; // wait for tomorrow
        // A tag sell lists one item per pass, the first held id chosen by firstHeld.
        String item = rule.tag ? firstHeld(env, rule, inventory) : rule.target;
        long held = item == null ? 0L : inventory.available(item);
        if (held <= 0) return RuleStatus.NOTHING_TO_SELL;
        // Example: held 40, fillable 30, remaining 25, value left 1000 at limit 50 gives 20. The
        // result is 20 units.
        long quantity = Math.min(Math.min(held, fillable),
                Math.min(remaining, Math.min(valueLeft(env, rule.owner, today) / rule.limitPrice,
                        BookSection.MAX_ORDER_QUANTITY)));
        if (quantity <= 0) return RuleStatus.DAILY_CAP;
        var orderId = freshId();
        link(rule, orderId);
        var placed = book.placeSell(env, rule.owner, Lot.of(item, (int) quantity), rule.limitPrice,
                OrderSource.RULE, origin(env, store, rule, inventory), orderId);
        if (!placed.ok()) {
            unlink(rule); // the placement was refused
            return refused(placed.result());
        }
        if (placed.rested() == 0) {
            unlink(rule); // filled at once: nothing listed
            // Immediate fills may already have raised done through filled, so completion is
            // checked again here.
            return rule.total - rule.done <= 0 ? RuleStatus.FILLED : RuleStatus.RUNNING;
        }
        return placed.filled() > 0
                ? RuleStatus.RUNNING
                : resting(bestBid(book, rule, now), rule.limitPrice, false);
    }

    /** The held good a tag rule sells first: the lexically smallest held,
     * tradeable id in the tag (deterministic). */
    private static String firstHeld(TradeEnv env, Rule rule, RuleInventory inventory) {
        // Sorted so the smallest held, tradeable id in the tag is always chosen.
        for (var held : new TreeMap<>(inventory.goods()).entrySet()) {
            if (held.getValue() > 0 && env.items().inTag(held.getKey(), rule.target)
                    && env.items().tradeable(held.getKey())) {
                return held.getKey();
            }
        }
        return null;
    }

    /** A resting order's status against the best opposing price: beyond the
     * limit reads as waiting for the market, otherwise (or with no market) as
     * running. */
    private static RuleStatus resting(long bestOther, long limit, boolean buying) {
        // A negative price means there is no opposing market.
        if (bestOther < 0) return RuleStatus.RUNNING;
        // A buyer waits when the best ask is above its limit. A seller waits when the best bid is
        // below its limit.
        return (buying ? bestOther > limit : bestOther < limit)
                ? RuleStatus.PRICE_NOT_MET // listed, waiting for the market
                : RuleStatus.RUNNING;
    }

    /** The first live ask for the rule's item not owned by the rule's owner;
     * {@code -1} when there is none. */
    private static long bestAsk(BookSection book, Rule rule, long now) {
        // The first live ask is taken as the best, relying on the book's order.
        for (var ask : book.asks(rule.target)) {
            if (!ask.owner().equals(rule.owner) && ask.expiresAt() > now) return ask.unitPrice();
        }
        return -1L;
    }

    /** The first live bid for the resting sell's item not owned by the rule's
     * owner; {@code -1} when there is none. */
    private static long bestBid(BookSection book, Rule rule, long now) {
        // The resting order's own item is used, because a tag rule's target is a tag, not an item.
        var own = book.sell(rule.orderId);
        if (own == null) return -1L;
        for (var bid : book.bids(own.item())) {
            if (!bid.owner().equals(rule.owner) && bid.expiresAt() > now) return bid.unitPrice();
        }
        return -1L;
    }

    /** A refused placement's status; anything unmapped keeps the rule running. */
    private static RuleStatus refused(BookResult result) {
        return switch (result) {
            case LIMIT_REACHED -> RuleStatus.ORDER_LIMIT;
            case STORAGE_FULL -> RuleStatus.STORAGE_FULL;
            case UNTRADEABLE, UNKNOWN_ITEM, NOT_HOLDING -> RuleStatus.NOTHING_TO_SELL;
            case FUNDS_LOCKED, INSUFFICIENT_FUNDS, FEE_UNPAID -> RuleStatus.OUT_OF_BUDGET;
            default -> RuleStatus.RUNNING;
        };
    }

    /** Store a status and alert the owner only when it actually changed: a rule
     * that stays blocked re-tries every pass and must not spam. */
    private void setStatus(TradeEnv env, Rule rule, RuleStatus status) {
        // An unchanged status raises no alert, so a rule that stays blocked does not re-alert
        // every pass.
        if (rule.status == status) return;
        rule.status = status;
        setDirty();
        var alert = status.alert();
        if (alert != null) env.alerts().raise(rule.owner, alert);
    }

    // ---- bank plumbing ----

    /** Withdraw the resting order: escrow back into the rule's budget, goods
     * back to the inventory or the owner's vault. A no-op without an order. */
    private void withdraw(TradeEnv env, EconomyStore store, Rule rule, RuleInventory inventory) {
        var orderId = rule.orderId;
        if (orderId == null) return;
        // Unlinked before release. closed resolves only through byOrder, so any close report for
        // this order that arrives during release finds no rule, and the escrow is credited once,
        // here.
        unlink(rule);
        var released = store.book().release(orderId);
        // Null means the book no longer holds the order, so there is nothing to return.
        if (released == null) return;
        rule.budget += released.escrow();
        if (released.goods() != null) putBack(env, store, rule, inventory, released.goods());
        setDirty();
    }

    /**
     * Return goods to the rule's inventory when reachable, otherwise deliver
     * them to the owner's vault.
     */
    private static void putBack(TradeEnv env, EconomyStore store, Rule rule,
            RuleInventory inventory, Lot lot) {
        // An unreachable inventory is never written to; its goods go to the owner's vault instead.
        if (inventory.reachable()) {
            inventory.put(lot);
        } else {
            VaultGoods.deliver(store, env, rule.owner, lot);
        }
    }

    /** The rule's inventory right now: the vault, the bound placement, or nowhere. */
    private static RuleInventory inventory(TradeEnv env, EconomyStore store, Rule rule) {
        if (VAULT.equals(rule.binding)) {
            return new VaultRuleInventory(store, env, rule.owner);
        }
        var binder = env.ruleBinder();
        var placed = binder == null
                ? null
                : binder.resolve(store, env, rule.owner, rule.binding);
        // A missing binder or an unresolved placement yields NOWHERE, which makes the rule
        // unreachable.
        return placed != null ? placed : NOWHERE;
    }

    private static GoodsReceiver receiver(TradeEnv env, EconomyStore store, Rule rule,
            RuleInventory inventory) {
        return new GoodsReceiver() {
            @Override
            public boolean canTake(Lot lot) {
                // Accepts only if the whole lot fits.
                return inventory.reachable() && inventory.room(lot.item()) >= lot.count();
            }

            @Override
            public boolean give(Lot lot) {
                // This always accepts: if the inventory is unreachable, the goods are delivered to
                // the vault.
                putBack(env, store, rule, inventory, lot);
                return true;
            }
        };
    }

    private static GoodsOrigin origin(TradeEnv env, EconomyStore store, Rule rule,
            RuleInventory inventory) {
        return new GoodsOrigin() {
            @Override
            public boolean holds(Lot lot) {
                // Only pristine lots count as held.
                return lot.pristine() && inventory.available(lot.item()) >= lot.count();
            }

            @Override
            public boolean take(Lot lot) {
                return inventory.take(lot);
            }

            @Override
            public void restore(Lot lot) {
                putBack(env, store, rule, inventory, lot);
            }
        };
    }

    private void link(Rule rule, UUID orderId) {
        rule.orderId = orderId;
        byOrder.put(orderId, rule.id);
    }

    private void unlink(Rule rule) {
        if (rule.orderId != null) byOrder.remove(rule.orderId);
        rule.orderId = null;
    }

    private void rollDay(Rule rule, long today) {
        // The counter only rolls forward. A reading from an earlier day leaves today's count
        // alone.
        if (today <= rule.day) return;
        rule.day = today;
        rule.filledToday = 0;
        setDirty();
    }

    private long valueLeft(TradeEnv env, AccountId owner, long today) {
        var value = dayValues.get(owner);
        // A counter from an earlier day reads as zero, so no explicit daily reset is needed.
        long spent = value == null || value.day() < today ? 0L : value.value();
        // Example: cap 10000 with 7500 spent leaves 2500. Overspending clamps at 0.
        return Math.max(0L, env.settings().ruleDailyValueCap() - spent);
    }

    private void addValue(AccountId owner, long today, long value) {
        var prior = dayValues.get(owner);
        long spent = prior == null || prior.day() < today ? 0L : prior.value();
        // The day never moves backward. A fill reported for an earlier day adds to the later day's
        // counter.
        long day = prior == null ? today : Math.max(today, prior.day());
        // The sum saturates at Long.MAX_VALUE instead of wrapping negative.
        dayValues.put(owner, new DayValue(day,
                Long.MAX_VALUE - spent < value ? Long.MAX_VALUE : spent + value));
    }

    private Rule byReference(UUID orderId) {
        if (orderId == null) return null;
        var id = byOrder.get(orderId);
        return rules.get(id != null ? id : orderId); // an order alias or the rule id itself
    }

    // ---- RuleOrders ----

    @Override
    public synchronized int allowance(TradeEnv env, UUID orderId, long unitPrice, int wanted,
            long now) {
        var rule = byReference(orderId);
        // Orders that map to no rule are not limited here.
        if (rule == null) return wanted; // not a rule's order: never ours to limit
        if (unitPrice < 1 || wanted < 1) return 0;
        var value = dayValues.get(rule.owner);
        long spent = value == null || value.day() < EconomySavedData.economyDay(now)
                ? 0L : value.value();
        long left = Math.max(0L, env.settings().ruleDailyValueCap() - spent);
        // Example: 2500 left at price 300 allows 8. The cast is safe because the result never
        // exceeds wanted.
        return (int) Math.min(wanted, left / unitPrice);
    }

    @Override
    public synchronized void filled(UUID orderId, boolean buy, int quantity, long base, long paid,
            long refund, long now) {
        var rule = byReference(orderId);
        if (rule == null) return;
        long today = EconomySavedData.economyDay(now);
        rollDay(rule, today);
        // Widened to long and clamped, so the count stops at Integer.MAX_VALUE instead of
        // wrapping.
        rule.filledToday = (int) Math.min(Integer.MAX_VALUE, rule.filledToday + (long) quantity);
        if (buy) {
            // The buy-side done counts coin paid and saturates.
            rule.done = Long.MAX_VALUE - rule.done < paid ? Long.MAX_VALUE : rule.done + paid;
            // A refund (for example, a fill below the limit) goes back into the budget. Negative
            // refunds are ignored.
            rule.budget += Math.max(0L, refund);
        } else {
            rule.done += quantity;
        }
        // The base value counts against the owner's daily cap for both buys and sells.
        addValue(rule.owner, today, base);
        // The rule is re-queued so the next pass re-plans after the fill.
        pending.add(rule.id);
        setDirty();
    }

    @Override
    public synchronized boolean deliver(TradeEnv env, UUID orderId, Lot lot) {
        var store = owner();
        var rule = byReference(orderId);
        if (rule == null || store == null) return false;
        putBack(env, store, rule, inventory(env, store, rule), lot);
        return true;
    }

    @Override
    public synchronized boolean closed(TradeEnv env, UUID orderId, long escrowBack, Lot goodsBack) {
        var store = owner();
        // This resolves through byOrder only, not byReference. A close report for a sweep's rule
        // id, or for an order already unlinked, is refused.
        var id = orderId == null ? null : byOrder.get(orderId);
        var rule = id == null ? null : rules.get(id);
        if (rule == null || store == null) return false;
        unlink(rule);
        rule.budget += Math.max(0L, escrowBack);
        if (goodsBack != null) putBack(env, store, rule, inventory(env, store, rule), goodsBack);
        pending.add(rule.id); // re-plan the budget
        setDirty();
        return true;
    }

    @Override
    public synchronized boolean owns(UUID orderId, AccountId owner) {
        var rule = byReference(orderId);
        return rule != null && rule.owner.equals(owner);
    }

    @Override
    public synchronized void changed(String item) {
        // With no tag rules and no item rule on this id, the event is not retained.
        if (item == null || rules.isEmpty()
                || (!byItem.containsKey(item) && byTag.isEmpty())) {
            return;
        }
        // Only record here; the next evaluation pass folds it in.
        if (dirtyItems.add(item)) setDirty();
    }

    // ---- bookkeeping ----

    /**
     * Retirement: drop every rule and counter of a departed account and hand
     * the swept escrow to the ledger's erased-escrow sweep.
     *
     * @return the total swept
     */
    public synchronized long forgetPlayer(UUID player) {
        if (player == null) return 0L;
        var account = new PlayerAccountId(player);
        long swept = 0;
        boolean dirty = pausedAll.remove(account);
        dirty |= dayValues.remove(account) != null;
        for (var rule : new ArrayList<>(rules.values())) {
            if (!rule.owner.equals(account)) continue;
            // Escrow is not refunded to a departed account. The total is handed to the ledger
            // sweep instead.
            swept = EscrowMath.total(swept, rule.budget);
            remove(rule);
            dirty = true;
        }
        var store = ledger();
        if (store != null && swept > 0) store.sweepErasedEscrow(swept);
        if (dirty) setDirty();
        return swept;
    }

    /** This account's standing orders and rule counters, for export. */
    public synchronized JsonObject exportFor(UUID player) {
        var out = new JsonObject();
        var account = Accounts.of(player);
        out.addProperty("rules_paused", pausedAll.contains(account));
        var value = dayValues.get(account);
        if (value != null) {
            out.addProperty("value_day", value.day());
            out.addProperty("value_filled", value.value());
        }
        var own = new JsonArray();
        for (var rule : rules.values()) {
            if (!rule.owner.equals(account)) continue;
            var row = new JsonObject();
            row.addProperty("id", rule.id.toString());
            row.addProperty("side", rule.side.name());
            row.addProperty(rule.tag ? "tag" : "item", rule.target);
            row.addProperty("limit_price", rule.limitPrice);
            row.addProperty("per_day", rule.perDay);
            row.addProperty("total", rule.total);
            row.addProperty("done", rule.done);
            row.addProperty("filled_today", rule.filledToday);
            row.addProperty("budget", rule.budget);
            row.addProperty("binding", rule.binding);
            row.addProperty("paused", rule.paused);
            row.addProperty("status", rule.status.name());
            row.addProperty("created_at", rule.createdAt);
            own.add(row);
        }
        out.add("rules", own);
        return out;
    }

    private UUID freshId() {
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (rules.containsKey(id) || byOrder.containsKey(id));
        return id;
    }

    private void put(Rule rule) {
        rules.put(rule.id, rule);
        // counts and the item and tag indexes always follow rules. remove undoes each of them.
        counts.merge(rule.owner, 1, Integer::sum);
        (rule.tag ? byTag : byItem)
                .computeIfAbsent(rule.target, k -> new LinkedHashSet<>())
                .add(rule.id);
        // Loaded rules may already carry a resting order id.
        if (rule.orderId != null) byOrder.put(rule.orderId, rule.id);
    }

    private void remove(Rule rule) {
        var removed = rules.remove(rule.id);
        if (removed == null) return;
        // The last rule of an account removes its count entry.
        counts.computeIfPresent(rule.owner, (who, count) -> count <= 1 ? null : count - 1);
        var index = rule.tag ? byTag : byItem;
        var set = index.get(rule.target);
        if (set != null && set.remove(rule.id) && set.isEmpty()) index.remove(rule.target);
        if (rule.orderId != null) byOrder.remove(rule.orderId);
        // Any queued evaluation for the removed rule is dropped too.
        pending.remove(rule.id);
    }

    // ---- internals ----

    private static final class Rule {
        /**
         * A mutable rule record. All fields are guarded by the section.
         */
        private final UUID id;
        private final AccountId owner;
        private final RuleSide side;
        private final boolean tag;
        private final String target;
        private final long limitPrice;
        private final int perDay;
        private final String binding;
        private final long sequence;
        private final long createdAt;

        private long total;
        private boolean paused;
        private RuleStatus status = RuleStatus.RUNNING;
        private long day;
        private int filledToday;
        private long done;
        private long budget;
        private UUID orderId;

        private Rule(UUID id, AccountId owner, RuleSide side, boolean tag, String target,
                long limitPrice, int perDay, long total, String binding, long sequence,
                long createdAt) {
            this.id = id;
            this.owner = owner;
            this.side = side;
            this.tag = tag;
            this.target = target;
            this.limitPrice = limitPrice;
            this.perDay = perDay;
            this.total = total;
            this.binding = binding;
            this.sequence = sequence;
            this.createdAt = createdAt;
        }

        private TradeRule view() {
            return new TradeRule(id, owner, side, tag, target, limitPrice, perDay, total, binding,
                    paused, status, filledToday, done, budget, orderId, createdAt);
        }
    }

    private record DayValue(long day, long value) {
    }

    /** One economy day's rule-fill value per account. */
    private record ValueRow(String account, long day, long value) {
        static final Codec<ValueRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("account").forGetter(ValueRow::account),
                Codec.LONG.fieldOf("day").forGetter(ValueRow::day),
                Codec.LONG.fieldOf("value").forGetter(ValueRow::value))
                .apply(instance, ValueRow::new));
    }

    /** A rule's sequence and creation time; a missing creation time reads as zero. */
    private record TimeRow(String id, long sequence, long createdAt) {
        static final Codec<TimeRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(TimeRow::id),
                Codec.LONG.fieldOf("sequence").forGetter(TimeRow::sequence),
                Codec.LONG.optionalFieldOf("created", 0L).forGetter(TimeRow::createdAt))
                .apply(instance, TimeRow::new));
    }

    /** One rule as it rests on disk: the resting order is stored as a
     * reference only. */
    private record RuleRow(
            String id, String owner, String side, boolean tag, String target,
            long limit, int perDay, long total, String binding, boolean paused,
            String status, long day, int filledToday, long done, long budget,
            String order) {

        static final Codec<RuleRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(RuleRow::id),
                Codec.STRING.fieldOf("owner").forGetter(RuleRow::owner),
                Codec.STRING.fieldOf("side").forGetter(RuleRow::side),
                Codec.BOOL.optionalFieldOf("tag", false).forGetter(RuleRow::tag),
                Codec.STRING.fieldOf("target").forGetter(RuleRow::target),
                Codec.LONG.fieldOf("limit").forGetter(RuleRow::limit),
                Codec.INT.fieldOf("per_day").forGetter(RuleRow::perDay),
                Codec.LONG.fieldOf("total").forGetter(RuleRow::total),
                Codec.STRING.optionalFieldOf("binding", VAULT).forGetter(RuleRow::binding),
                Codec.BOOL.optionalFieldOf("paused", false).forGetter(RuleRow::paused),
                Codec.STRING.optionalFieldOf("status", RuleStatus.RUNNING.name())
                        .forGetter(RuleRow::status),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(RuleRow::day),
                Codec.INT.optionalFieldOf("filled_today", 0).forGetter(RuleRow::filledToday),
                Codec.LONG.optionalFieldOf("done", 0L).forGetter(RuleRow::done),
                Codec.LONG.optionalFieldOf("budget", 0L).forGetter(RuleRow::budget),
                Codec.STRING.optionalFieldOf("order", "").forGetter(RuleRow::order))
                .apply(instance, RuleRow::new));
    }

    // ---- persistence ----

    private static Codec<RulesSection> codec() {
        // Every field is optional, so a partial save still loads with defaults.
        return RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.optionalFieldOf("next_sequence", 1L)
                        .forGetter((RulesSection section) -> section.nextSequence),
                RuleRow.CODEC.listOf().optionalFieldOf("rules", List.of())
                        .forGetter(RulesSection::ruleRows),
                TimeRow.CODEC.listOf().optionalFieldOf("rule_times", List.of())
                        .forGetter(RulesSection::timeRows),
                Codec.STRING.listOf().optionalFieldOf("paused_all", List.of())
                        .forGetter(RulesSection::pausedRows),
                ValueRow.CODEC.listOf().optionalFieldOf("day_values", List.of())
                        .forGetter(RulesSection::valueRows),
                Codec.STRING.listOf().optionalFieldOf("pending", List.of())
                        .forGetter(RulesSection::pendingRows),
                Codec.STRING.listOf().optionalFieldOf("changed_items", List.of())
                        .forGetter(RulesSection::dirtyRows))
                .apply(instance, RulesSection::fromRows));
    }

    private synchronized List<RuleRow> ruleRows() {
        var out = new ArrayList<RuleRow>(rules.size());
        for (var rule : rules.values()) {
            out.add(new RuleRow(
                    rule.id.toString(), rule.owner.stableKey(), rule.side.name(), rule.tag,
                    rule.target, rule.limitPrice, rule.perDay, rule.total, rule.binding,
                    rule.paused, rule.status.name(), rule.day, rule.filledToday, rule.done,
                    rule.budget, rule.orderId == null ? "" : rule.orderId.toString()));
        }
        return out;
    }

    private synchronized List<TimeRow> timeRows() {
        var out = new ArrayList<TimeRow>(rules.size());
        for (var rule : rules.values()) {
            out.add(new TimeRow(rule.id.toString(), rule.sequence, rule.createdAt));
        }
        return out;
    }

    private synchronized List<String> pausedRows() {
        return pausedAll.stream().map(AccountId::stableKey).toList();
    }

    private synchronized List<ValueRow> valueRows() {
        var out = new ArrayList<ValueRow>(dayValues.size());
        dayValues.forEach((owner, value) ->
                out.add(new ValueRow(owner.stableKey(), value.day(), value.value())));
        return out;
    }

    private synchronized List<String> pendingRows() {
        return pending.stream().map(UUID::toString).toList();
    }

    private synchronized List<String> dirtyRows() {
        return List.copyOf(dirtyItems);
    }

    private static RulesSection fromRows(long nextSequence, List<RuleRow> ruleRows,
            List<TimeRow> timeRows, List<String> pausedRows, List<ValueRow> valueRows,
            List<String> pendingRows, List<String> dirtyRows) {
        var section = new RulesSection();
        var timeById = new HashMap<String, TimeRow>();
        for (var row : timeRows) {
            timeById.put(row.id(), row);
        }
        // Sequences start at 1 even if the saved counter is smaller.
        long nextInsertedSequence = Math.max(1L, nextSequence);
        for (var row : ruleRows) {
            try {
                var owner = Accounts.parse(row.owner());
                var id = UUID.fromString(row.id());
                // A duplicate id keeps the first row. Rows with out-of-range limits, counts or
                // totals are skipped.
                if (owner == null || section.rules.containsKey(id)
                        || row.limit() < 1L
                        || row.perDay() < 1 || row.total() < 1 || row.target().isBlank()) {
                    continue; // a damaged row costs only itself
                }
                var timing = timeById.get(row.id());
                var rule = new Rule(id, owner, RuleSide.valueOf(row.side()), row.tag(),
                        row.target(), row.limit(), row.perDay(), row.total(),
                        row.binding().isBlank() ? VAULT : row.binding(),
                        timing == null ? nextInsertedSequence : Math.max(0L, timing.sequence()),
                        timing == null ? 0L : timing.createdAt());
                rule.paused = row.paused();
                rule.status = status(row.status());
                rule.day = row.day();
                rule.filledToday = Math.max(0, row.filledToday());
                rule.done = Math.max(0L, row.done());
                rule.budget = Math.max(0L, row.budget());
                // A malformed order id throws IllegalArgumentException, so the whole row is
                // dropped, the same as a bad UUID or side name.
                rule.orderId = row.order().isBlank() ? null : UUID.fromString(row.order());
                section.put(rule);
                // This keeps nextSequence above every loaded sequence, so new rules sort after old
                // ones.
                nextInsertedSequence = Math.max(nextInsertedSequence, rule.sequence + 1);
            } catch (IllegalArgumentException ignored) {
                // one bad row: drop it, keep the rest
            }
        }
        // The saved counter or one past the highest loaded sequence, whichever is larger.
        section.nextSequence = nextInsertedSequence;
        for (var key : pausedRows) {
            var account = Accounts.parse(key);
            if (account != null) section.pausedAll.add(account);
        }
        for (var row : valueRows) {
            var owner = Accounts.parse(row.account());
            // Negative day values are dropped.
            if (owner != null && row.value() >= 0) {
                section.dayValues.put(owner, new DayValue(row.day(), row.value()));
            }
        }
        for (var raw : pendingRows) {
            try {
                var id = UUID.fromString(raw);
                // Queue entries for rules that did not load are dropped.
                if (section.rules.containsKey(id)) section.pending.add(id);
            } catch (IllegalArgumentException ignored) {
                // a damaged queue entry is dropped
            }
        }
        for (var item : dirtyRows) {
            if (item != null && !item.isBlank()) section.dirtyItems.add(item);
        }
        return section;
    }

    private static RuleStatus status(String name) {
        for (var status : RuleStatus.values()) {
            if (status.name().equals(name)) return status;
        }
        // Unknown names fall back to running.
        return RuleStatus.RUNNING;
    }

    /** Drop day-value counters older than the current day. */
    public synchronized void purgeDayValues(long now) {
        // Only counters from earlier days are dropped. Today's counter stays.
        long today = EconomySavedData.economyDay(now);
        Iterator<DayValue> it = dayValues.values().iterator();
        boolean dirty = false;
        while (it.hasNext()) {
            if (it.next().day() < today) {
                it.remove();
                dirty = true;
            }
        }
        if (dirty) setDirty();
    }

    /**
     * The inventory of a rule whose binding does not resolve: never reachable,
     * holds nothing and takes nothing.
     */
    private static final RuleInventory NOWHERE = new RuleInventory() {
        @Override
        public boolean reachable() {
            return false;
        }

        @Override
        public long available(String item) {
            return 0;
        }

        @Override
        public Map<String, Long> goods() {
            return Map.of();
        }

        @Override
        public boolean take(Lot lot) {
            return false;
        }

        @Override
        public void put(Lot lot) {
            // Never reached through putBack, which checks reachable first.
            throw new IllegalStateException("unreachable inventory");
        }

        @Override
        public long room(String item) {
            return 0;
        }
    };
}
