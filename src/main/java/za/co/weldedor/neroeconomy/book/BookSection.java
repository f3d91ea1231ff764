/*
 * Holds every live sell and buy order, keyed by id and indexed per item in price-ordered sets, and
 * settles trades between orders through the ledger. Posting a sell or buy checks health, market
 * state, bounds and ownership, takes the goods or funds, matches against the crossing side of the
 * book (a sell only when its lot is unmodified), and rests whatever is left. Direct trades against
 * one resting order (buyFrom, sellTo, sweep) share settle, which builds one ledger plan, books
 * player payouts as credit claims, and notifies rule orders, house orders, traded volume and event
 * listeners. Orders are added and removed only through putSell, putBuy, removeSell and removeBuy,
 * so the id maps, owner counts and price indexes stay in step, and touch stamps each change in a
 * bounded revision log. Persistence writes flat rows and rebuilds the indexes and sequence counter
 * on load.
 */
package za.co.weldedor.neroeconomy.book;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.EconomyEvents;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.economy.BudgetKind;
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
import za.co.weldedor.neroeconomy.goods.LotHolder;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.market.MarketLimits;
import za.co.weldedor.neroeconomy.market.Settlement;
import za.co.weldedor.neroeconomy.sibling.EconomyEventBus;
import za.co.weldedor.neroeconomy.trade.Accounts;
import za.co.weldedor.neroeconomy.trade.SystemDelivery;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

/** The order book: every live sell and buy order, indexed per item by price for matching. */
public final class BookSection extends EconomySection implements LotHolder, EscrowHolder {

    /**
     * Decoding goes through fromRows, which rebuilds the price indexes, owner counts and sequence
     * counter from the stored rows.
     */
    public static final Codec<BookSection> CODEC = codec();

    /** Largest quantity a single listing or buy order may carry. */
    public static final int MAX_ORDER_QUANTITY = 2304;

    /**
     * Most entries the change log keeps; touch drops the oldest beyond this, and changedSince and
     * changedItemsSince then answer that the log cannot reach back that far.
     */
    private static final int CHANGE_LOG = 512;

    /** Asks from the cheapest outward; buys from the dearest outward. Sequence keeps equals FIFO. */
    private static final Comparator<SellOrder> ASKS = Comparator
            .comparingLong(SellOrder::unitPrice)
            .thenComparingLong(SellOrder::sequence)
            .thenComparing(SellOrder::id);
    /**
     * reversed() applies only to the price key, so bids run dearest first, then lower sequence
     * first. Example: (12, seq 7), (10, seq 3), (10, seq 5) in that order. The final id key in
     * both comparators matters because a TreeSet treats comparator-equal entries as duplicates;
     * without it two orders with equal price and sequence could not both be indexed.
     */
    private static final Comparator<BuyOrder> BIDS = Comparator
            .comparingLong(BuyOrder::unitPrice).reversed()
            .thenComparingLong(BuyOrder::sequence)
            .thenComparing(BuyOrder::id);

    /** A party to a contract, reduced to what settlement needs. */
    private record Party(AccountId account, UUID orderId, OrderSource source) {
        /**
         * Rule parties get allowance checks in allowed, keep escrow surpluses in plan, forgo
         * volume discounts in buyerUnitPrice and are labelled as the auto trader in announce.
         */
        boolean rule() {
            return source == OrderSource.RULE;
        }

        /**
         * House parties are bounded by house allowances in allowed, let buyers draw locked funds
         * in plan and set the venue in announce.
         */
        boolean house() {
            return source == OrderSource.HOUSE;
        }
    }

    /**
     * One log entry: the revision touch assigned and the item it touched.
     */
    private record Change(long revision, String item) {
    }

    /** What a released rule order hands back: its escrow, or its goods. */
    public record Released(long escrow, Lot goods) {
    }

    /**
     * Insertion-ordered, so owners, sellsOf, exports and saved rows follow posting order; a partly
     * filled listing is removed and re-put, which moves it to the end.
     */
    private final Map<UUID, SellOrder> sells = new LinkedHashMap<>();
    /**
     * Same ordering as sells; a partly filled bid is likewise removed and re-put at the end.
     */
    private final Map<UUID, BuyOrder> buys = new LinkedHashMap<>();
    /**
     * Only matchable sell orders are indexed here; an item's set is removed once it empties, so a
     * present key always has at least one ask.
     */
    private final Map<String, TreeSet<SellOrder>> asks = new HashMap<>();
    /**
     * Every buy order is indexed, with no matchable filter; empty sets are removed as for asks.
     */
    private final Map<String, TreeSet<BuyOrder>> bids = new HashMap<>();
    /**
     * Counts all of an owner's orders on that side, matchable or not; entries drop out at zero so
     * getOrDefault yields 0 for owners with none.
     */
    private final Map<AccountId, Integer> sellCounts = new HashMap<>();
    private final Map<AccountId, Integer> buyCounts = new HashMap<>();

    /** Stamps postings in arrival order, so orders at one price fill first-in first-out. */
    private long nextSequence = 1L;

    /**
     * Advanced only by touch. It is not part of the codec, so a freshly loaded book starts again
     * at zero with an empty log.
     */
    private long revision;
    private final ArrayDeque<Change> changes = new ArrayDeque<>();
    /**
     * Fed by settle with the base value of each fill, emptied through drainTradedVolume and
     * cleared per account by forgetPlayer.
     */
    private final TradedVolume volume = new TradedVolume();

    // Reads

    public synchronized SellOrder sell(UUID id) {
        // A null id yields null instead of a map lookup.
        return id == null ? null : sells.get(id);
    }

    public synchronized BuyOrder buy(UUID id) {
        return id == null ? null : buys.get(id);
    }

    /**
     * Used by placeSell to enforce the per-player listing cap.
     */
    public synchronized int sellCount(AccountId owner) {
        return sellCounts.getOrDefault(owner, 0);
    }

    public synchronized int buyCount(AccountId owner) {
        return buyCounts.getOrDefault(owner, 0);
    }

    /**
     * Counts orders, not units.
     */
    public synchronized int size() {
        return sells.size() + buys.size();
    }

    public synchronized Set<AccountId> owners() {
        // Sell owners come first in book order, then buy owners not already seen; the set removes
        // duplicates.
        Set<AccountId> out = new LinkedHashSet<>();
        for (SellOrder order : sells.values()) {
            out.add(order.owner());
        }
        for (BuyOrder order : buys.values()) {
            out.add(order.owner());
        }
        return out;
    }

    public synchronized List<SellOrder> sellsOf(AccountId owner) {
        // Linear scan over all sell orders, returned in posting order in a new list.
        List<SellOrder> out = new ArrayList<>();
        for (SellOrder order : sells.values()) {
            if (order.owner().equals(owner)) {
                out.add(order);
            }
        }
        return out;
    }

    public synchronized List<BuyOrder> buysOf(AccountId owner) {
        List<BuyOrder> out = new ArrayList<>();
        for (BuyOrder order : buys.values()) {
            if (order.owner().equals(owner)) {
                out.add(order);
            }
        }
        return out;
    }

    // Index walks

    /** Every unexpired listing the predicate admits, grouped by item and best price first. */
    public synchronized List<SellOrder> sellsMatching(Predicate<String> item, long now) {
        // Strictly later than now, so an order expiring exactly at now is excluded, the same
        // cut-off the trading paths use. Non-matchable listings are included.
        List<SellOrder> out = new ArrayList<>();
        for (SellOrder order : sells.values()) {
            if (order.expiresAt() > now && item.test(order.item())) {
                out.add(order);
            }
        }
        // Groups by item name, then cheapest first with earlier postings first at equal price.
        out.sort(Comparator.comparing(SellOrder::item).thenComparing(ASKS));
        return out;
    }

    public synchronized List<BuyOrder> buysMatching(Predicate<String> item, long now) {
        // Same cut-off and scan as sellsMatching, over every buy order.
        List<BuyOrder> out = new ArrayList<>();
        for (BuyOrder order : buys.values()) {
            if (order.expiresAt() > now && item.test(order.item())) {
                out.add(order);
            }
        }
        // Groups by item name, then dearest bid first.
        out.sort(Comparator.comparing(BuyOrder::item).thenComparing(BIDS));
        return out;
    }

    public synchronized List<SellOrder> asks(String item) {
        // A copy, so callers can iterate without the lock. Only matchable asks appear, and expired
        // ones not yet removed by expire are included.
        TreeSet<SellOrder> side = asks.get(item);
        return side == null ? List.of() : List.copyOf(side);
    }

    public synchronized List<BuyOrder> bids(String item) {
        // A copy of the item's bids, dearest first, expired ones included until expire runs.
        TreeSet<BuyOrder> side = bids.get(item);
        return side == null ? List.of() : List.copyOf(side);
    }

    public synchronized Set<String> itemsOnOffer() {
        // Only items with at least one matchable ask; items with bids only are not listed.
        return Set.copyOf(asks.keySet());
    }

    @Override
    public synchronized void forEachLot(Consumer<Lot> visitor) {
        for (SellOrder order : sells.values()) {
            visitor.accept(order.lot());
        }
    }

    @Override
    public synchronized long escrowObligations() {
        long total = 0L;
        for (BuyOrder order : buys.values()) {
            total = EscrowMath.total(total, order.escrow());
        }
        return total;
    }

    @Override
    public synchronized boolean isEmpty() {
        // Empty only while no order exists and the sequence has never advanced.
        return sells.isEmpty() && buys.isEmpty() && nextSequence == 1L;
    }

    // Revisions and the change log

    public synchronized long revision() {
        // Callers keep this value and pass it back as since to learn what changed in between.
        return revision;
    }

    /**
     * True when anything the predicate cares about changed since {@code since}, or when the log
     * no longer reaches that far back.
     */
    public synchronized boolean changedSince(long since, Predicate<String> item) {
        // Nothing has been stamped after since, so nothing changed.
        if (since >= revision) {
            return false;
        }
        Change oldest = changes.peekFirst();
        // The log must still hold revision since + 1. Example: since 5 with oldest entry 6 is
        // complete; oldest entry 7 means revision 6 was trimmed, so change must be assumed. An
        // empty log with since below revision is treated the same way.
        if (oldest == null || oldest.revision() > since + 1L) {
            return true;
        }
        // Only entries newer than since count, and only for items the predicate accepts.
        for (Change change : changes) {
            if (change.revision() > since && item.test(change.item())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The items touched since {@code since}, or {@code null} when the log no longer reaches that
     * far back — the caller must then treat every item as changed.
     */
    public synchronized Set<String> changedItemsSince(long since) {
        // Nothing newer than since, so no items.
        if (since >= revision) {
            return Set.of();
        }
        Change oldest = changes.peekFirst();
        // Same completeness test as changedSince; null tells the caller the gap cannot be bridged.
        if (oldest == null || oldest.revision() > since + 1L) {
            return null;
        }
        // Several changes to one item collapse into one entry.
        Set<String> items = new HashSet<>();
        for (Change change : changes) {
            if (change.revision() > since) {
                items.add(change.item());
            }
        }
        return items;
    }

    public synchronized Map<String, ItemVolume> drainTradedVolume(long pairCap, long accountCap) {
        // Negative caps are clamped to zero before the volume store sees them.
        return volume.drain(Math.max(0L, pairCap), Math.max(0L, accountCap));
    }

    /**
     * Called after the indexes reach their new state, once per item a public operation changed.
     * Each call stamps a revision, marks the section dirty and tells rule orders the item moved.
     */
    private void touch(String item) {
        changes.addLast(new Change(++revision, item));
        // Each call adds one entry, so at most one old entry goes, keeping the log at CHANGE_LOG
        // entries.
        while (changes.size() > CHANGE_LOG) {
            changes.removeFirst();
        }
        setDirty();
        // Without an owning store only the log and dirty flag are updated.
        EconomyStore store = owner();
        RuleOrders rules = store == null ? null : store.ruleOrders();
        if (rules != null) {
            rules.changed(item);
        }
    }

    // Placing

    /**
     * Offers an item for sale at a unit price.
     *
     * <p>The goods are taken from the origin before matching. If the listing fee cannot be
     * charged, the lot is restored.
     *
     * <p>An unmodified lot first matches against resting buy orders; only what they did not take
     * is listed.
     */
    public synchronized Placed placeSell(TradeEnv env, AccountId owner, Lot lot, long unitPrice,
            OrderSource source, GoodsOrigin origin, UUID presetId) {
        EconomyStore store = owner();
        // Every refusal before origin.take leaves the goods untouched; after that only the fee
        // failure below hands them back.
        if (EconomyHealth.frozen()) {
            return Placed.refused(BookResult.FROZEN);
        }
        if (marketClosed()) {
            return Placed.refused(BookResult.MARKET_CLOSED);
        }
        // Rejects a missing argument, a price below 1, an oversized lot, an owner or source mayOwn
        // forbids, a price times count that overflows a long, a preset id already in the book, and
        // a rule posting the rule orders do not own. The overflow check lets the proceeds product
        // below be computed safely.
        if (store == null || env == null || owner == null || lot == null || source == null
                || origin == null || unitPrice < 1L || lot.count() > MAX_ORDER_QUANTITY
                || !mayOwn(env, owner, source) || overflows(unitPrice, lot.count())
                || taken(presetId)
                || !ruleOwned(store, source, presetId, owner)) {
            return Placed.refused(BookResult.INVALID);
        }
        // Only player owners are capped; the cap asks whether one more listing fits the configured
        // maximum.
        if (owner instanceof PlayerAccountId) {
            if (!MarketLimits.withinCap(sellCount(owner), 1, env.settings().maxSellOrders())) {
                return Placed.refused(BookResult.LIMIT_REACHED);
            }
        }
        if (!env.items().tradeable(lot.item())) {
            return Placed.refused(BookResult.UNTRADEABLE);
        }
        if (!origin.holds(lot)) {
            return Placed.refused(BookResult.NOT_HOLDING);
        }
        // Can the seller actually receive what this would earn? When not, refuse before the
        // goods are touched at all - the stack stays with the seller.
        long proceeds = unitPrice * lot.count();
        // Checked on the gross proceeds, before fees, and only for players.
        if (owner instanceof PlayerAccountId && !canBook(store, owner, proceeds)) {
            return Placed.refused(BookResult.PAYOUT_BLOCKED);
        }
        // take can still fail after holds passed; nothing has been charged yet, so the refusal
        // needs no undo.
        if (!origin.take(lot)) {
            return Placed.refused(BookResult.NOT_HOLDING);
        }

        // Only players pay a listing fee; system and house sellers post free.
        long fee = owner instanceof PlayerAccountId
                ? Fees.flat(env.settings().listingFee()) : 0L;
        if (fee > 0L) {
            // The fee is charged before matching, so a refused fee leaves the book untouched and
            // the goods are restored.
            LedgerResult charged = store.execute(LedgerPlan.of(
                    owner, SystemAccountId.RESERVE, fee, TransactionType.FEE_LISTING));
            if (!charged.ok()) {
                origin.restore(lot);
                return Placed.refused(charged == LedgerResult.FROZEN
                        ? BookResult.FROZEN : BookResult.FEE_UNPAID);
            }
        }

        // The ledger clock serves both for skipping expired bids and for the new order's deadline.
        long now = store.ledger().now();
        // A preset id was already checked unused by taken; otherwise a random id is drawn until it
        // is unused.
        UUID id = presetId != null ? presetId : freshId();
        List<Fill> fills = new ArrayList<>();
        int left = lot.count();
        // Only unmodified lots match resting bids, since a bid names a plain item; a modified lot
        // rests whole.
        if (lot.pristine()) {
            left = matchSell(env, store, new Party(owner, id, source), lot.item(), unitPrice, left, now, fills);
        }
        // Only the unfilled remainder rests, with the next sequence and a fresh deadline; when
        // everything filled, no order is stored but the id is still returned.
        if (left > 0) {
            putSell(new SellOrder(id, owner, lot.withCount(left), unitPrice, nextSequence++, expiry(env, now), source));
        }
        // Touched even when nothing rested, because filled bids changed the same item's book.
        touch(lot.item());
        return new Placed(BookResult.OK, id, left, List.copyOf(fills), fee, 0L, false);
    }

    /**
     * Fills an incoming sell against resting bids, dearest first, and returns how many units are
     * left. Each fill is priced at what the resting bid can pay, not at the ask: a 100 ask meeting
     * a 110 bid with no volume pricing settles at a base of 110.
     */
    private int matchSell(TradeEnv env, EconomyStore store, Party seller, String item, long ask,
            int left, long now, List<Fill> fills) {
        TreeSet<BuyOrder> side = bids.get(item);
        if (side == null) {
            return left;
        }
        // Crossing bids are collected before settling because afterBuyFill removes and re-adds
        // bids in this same TreeSet, which would break a live iterator.
        List<BuyOrder> crossing = new ArrayList<>();
        for (BuyOrder bid : side) {
            // Bids run dearest first, so the first one below the ask ends the crossing range.
            if (bid.unitPrice() < ask) {
                break;
            }
            crossing.add(bid);
        }
        for (BuyOrder bid : crossing) {
            if (left <= 0) {
                break;
            }
            // A seller never fills its own bid, and expired bids still in the book are passed
            // over.
            if (bid.owner().equals(seller.account()) || bid.expiresAt() <= now) {
                continue;
            }
            Party buyer = new Party(bid.owner(), bid.id(), bid.source());
            // The highest base the bid still covers after volume pricing; if that drops below the
            // ask, this bid cannot pay the seller's price.
            long base = restingBuyBase(env, seller, buyer, item, bid.unitPrice(), left);
            if (base < ask) {
                continue;
            }
            // Capped by both the units left and the bid's remaining quantity, then by rule and
            // house allowances.
            int quantity = allowed(env, seller, buyer, base, Math.min(left, bid.remaining()), now);
            if (quantity < 0) {
                // The incoming rule is out of allowance; no later bid could fill either.
                break;
            }
            if (quantity == 0) {
                continue;
            }
            // Paid from the bid's escrow with the bid's unit price as the limit; the payload is 0
            // because only unmodified lots reach here.
            Fill fill = settle(env, store, seller, buyer, item, 0, quantity, base, true,
                    bid.unitPrice(), bid.escrow(), now, true, null);
            // A refused settlement moves no money, so the bid is simply skipped.
            if (fill == null) {
                continue;
            }
            fills.add(fill);
            left -= quantity;
            // The goods were taken from the seller up front; the buyer receives them now and the
            // bid is then reduced or closed.
            deliverToBuyer(env, store, bid, Lot.of(item, quantity));
            afterBuyFill(env, store, bid, quantity);
        }
        return left;
    }

    /**
     * Bids for an item, escrowing the funds.
     *
     * <p>When {@code preEscrowed}, the caller has already moved {@code unitPrice * quantity} into
     * Escrow and this order consumes it (a rule bid). Otherwise the funds are debited here.
     *
     * <p>Immediate matches against resting asks are settled and delivered before the remainder is
     * placed. Delivery capacity is checked before the ledger moves any value.
     */
    public synchronized Placed placeBuy(TradeEnv env, AccountId owner, String item, int quantity,
            long unitPrice, OrderSource source, boolean preEscrowed, GoodsReceiver receiver, UUID presetId) {
        // Same front checks as placeSell; every refusal before the funding plan runs leaves the
        // buyer's money untouched.
        EconomyStore store = owner();
        if (EconomyHealth.frozen()) {
            return Placed.refused(BookResult.FROZEN);
        }
        if (marketClosed()) {
            return Placed.refused(BookResult.MARKET_CLOSED);
        }
        // Beyond range and overflow checks, preEscrowed must be true exactly when the source is
        // RULE, so a rule bid always consumes funds already in Escrow and a hand or house bid
        // always pays here.
        if (store == null || env == null || owner == null || item == null || item.isBlank()
                || source == null || receiver == null
                || quantity < 1 || quantity > MAX_ORDER_QUANTITY || unitPrice < 1L
                || item.length() > Lot.MAX_ITEM_LENGTH || !mayOwn(env, owner, source)
                || overflows(unitPrice, quantity) || taken(presetId)
                || preEscrowed != (source == OrderSource.RULE)
                || !ruleOwned(store, source, presetId, owner)) {
            return Placed.refused(BookResult.INVALID);
        }
        // An unknown item is refused separately from one that is known but not tradeable.
        if (!env.items().known(item)) {
            return Placed.refused(BookResult.UNKNOWN_ITEM);
        }
        if (!env.items().tradeable(item)) {
            return Placed.refused(BookResult.UNTRADEABLE);
        }
        // Only player buyers are capped by the per-player bid limit.
        if (owner instanceof PlayerAccountId
                && !MarketLimits.withinCap(buyCount(owner), 1, env.settings().maxBuyOrders())) {
            return Placed.refused(BookResult.LIMIT_REACHED);
        }

        long now = store.ledger().now();
        UUID id = presetId != null ? presetId : freshId();
        Party buyer = new Party(owner, id, source);
        // The receiver must be able to take everything that would fill at once before any money
        // moves. Only live stock from other owners counts.
        int atOnce = crossingStock(env, buyer, item, unitPrice, quantity, now);
        // crossingStock ignores allowances and pricing, so it is an upper bound on what can fill
        // now; checking the receiver against it first guarantees every fill below can be handed
        // over.
        if (atOnce > 0 && !receiver.canTake(Lot.of(item, atOnce))) {
            return Placed.refused(BookResult.STORAGE_FULL);
        }
        // Safe from overflow thanks to the overflows check above.
        long total = unitPrice * quantity;

        long fee = owner instanceof PlayerAccountId
                ? Fees.flat(env.settings().listingFee()) : 0L;
        // The escrow deposit and the fee go in one plan executed once. A rule's fee is drawn from
        // Escrow, where its funds already sit.
        LedgerPlan.Builder funding = LedgerPlan.builder();
        if (!preEscrowed) {
            funding.move(owner, SystemAccountId.ESCROW, total, TransactionType.MARKET_ESCROW);
        }
        if (fee > 0L) {
            funding.move(preEscrowed ? SystemAccountId.ESCROW : owner,
                    SystemAccountId.RESERVE, fee, TransactionType.FEE_LISTING);
        }
        LedgerResult funded = store.execute(funding.build());
        if (!funded.ok()) {
            BookResult result;
            // When preEscrowed, the fee is the only move in the plan, so a shortfall there means
            // the fee could not be paid.
            switch (funded) {
                case FROZEN -> result = BookResult.FROZEN;
                case FUNDS_LOCKED -> result = BookResult.FUNDS_LOCKED;
                case INSUFFICIENT_FUNDS -> result = preEscrowed
                        ? BookResult.FEE_UNPAID : BookResult.INSUFFICIENT_FUNDS;
                default -> result = BookResult.INVALID;
            }
            return Placed.refused(result);
        }

        List<Fill> fills = new ArrayList<>();
        // Tracks funds still held for the unfilled part at the bid price. Example: 10 at 50 gives
        // 500; a fill of 4 from a 45 ask leaves 300 for the 6 left, while settle refunds the 20
        // saved on the filled units.
        long escrow = total;
        int left = quantity;
        boolean toVault = false;

        // Asks are gathered first for the same reason as in matchSell: afterSellFill re-indexes
        // this set.
        TreeSet<SellOrder> side = asks.get(item);
        List<SellOrder> crossing = new ArrayList<>();
        if (side != null) {
            for (SellOrder ask : side) {
                // Asks run cheapest first, so the first one above the bid price ends the range.
                if (ask.unitPrice() > unitPrice) {
                    break;
                }
                crossing.add(ask);
            }
        }
        for (SellOrder ask : crossing) {
            if (left <= 0) {
                break;
            }
            if (ask.owner().equals(owner) || ask.expiresAt() <= now) {
                continue;
            }
            Party seller = new Party(ask.owner(), ask.id(), ask.source());
            // An incoming buy fills at the resting ask's price, capped by units left and the
            // listing's count.
            int amount = allowed(env, buyer, seller, ask.unitPrice(), Math.min(left, ask.lot().count()), now);
            if (amount < 0) {
                // The incoming rule is out of allowance; later listings cannot fill either.
                break;
            }
            if (amount == 0) {
                continue;
            }
            // Paid from this order's escrow, with the bid price as limit and the escrow still held
            // as the cover.
            Fill fill = settle(env, store, seller, buyer, item, 0, amount, ask.unitPrice(), true,
                    unitPrice, escrow, now, false, null);
            if (fill == null) {
                continue;
            }
            fills.add(fill);
            left -= amount;
            // The escrow still held for the unfilled remainder at the bid price.
            escrow -= unitPrice * amount;
            // The listing is reduced or closed before the goods are given; give reports whether
            // they went to the vault, and that is OR-ed across fills.
            afterSellFill(env, ask, amount);
            toVault |= receiver.give(Lot.of(item, amount));
        }
        // The remainder rests with its leftover escrow. When every unit fills, escrow has dropped
        // by unitPrice per unit and is exactly zero.
        if (left > 0) {
            putBuy(new BuyOrder(id, owner, item, left, unitPrice, escrow, nextSequence++, expiry(env, now), source));
        }
        touch(item);
        return new Placed(BookResult.OK, id, left, List.copyOf(fills), fee, total, toVault);
    }

    /**
     * Counts units the buyer could take at once from live asks of other owners priced at or below
     * the limit, capped at wanted. Example: wanted 10 against asks of 6 and 8 gives 6 + 4 = 10.
     */
    private int crossingStock(TradeEnv env, Party buyer, String item, long limit, int wanted, long now) {
        TreeSet<SellOrder> side = asks.get(item);
        if (side == null) {
            return 0;
        }
        int found = 0;
        for (SellOrder ask : side) {
            if (ask.unitPrice() > limit || found >= wanted) {
                break;
            }
            if (ask.owner().equals(buyer.account()) || ask.expiresAt() <= now) {
                continue;
            }
            found += Math.min(wanted - found, ask.lot().count());
        }
        return found;
    }

    // Acting on a resting order

    /** Buys from a resting ask. The goods are given to the receiver before this returns. */
    public synchronized Traded buyFrom(TradeEnv env, AccountId buyer, UUID sellId, int quantity,
            long ceiling, GoodsReceiver receiver) {
        // Buys part or all of one listing at its own price, paying from the buyer's account in the
        // same plan; matchable or not, any live listing qualifies, and its payload travels into
        // the fill.
        EconomyStore store = owner();
        if (EconomyHealth.frozen()) {
            return Traded.refused(BookResult.FROZEN);
        }
        if (marketClosed()) {
            return Traded.refused(BookResult.MARKET_CLOSED);
        }
        if (store == null || env == null || buyer == null || sellId == null || receiver == null
                || quantity < 1 || ceiling < 1L) {
            return Traded.refused(BookResult.INVALID);
        }
        long now = store.ledger().now();
        SellOrder ask = sells.get(sellId);
        if (ask == null || ask.expiresAt() <= now) {
            return Traded.refused(BookResult.NOT_FOUND);
        }
        if (ask.owner().equals(buyer)) {
            return Traded.refused(BookResult.OWN_ORDER);
        }
        // Partial purchases are allowed; only asking for more than the listing holds is refused.
        if (quantity > ask.lot().count()) {
            return Traded.refused(BookResult.OUT_OF_STOCK);
        }
        Lot goods = ask.lot().withCount(quantity);
        // Capacity is checked on the exact goods before any money moves.
        if (!receiver.canTake(goods)) {
            return Traded.refused(BookResult.STORAGE_FULL);
        }
        Party seller = new Party(ask.owner(), ask.id(), ask.source());
        // The taker has no order id and a HAND source, so rule allowances never bind it and only
        // the seller receives a filled notice.
        Party taker = new Party(buyer, null, OrderSource.HAND);
        // The allowance must cover the full quantity; a shortfall refuses the trade rather than
        // shrinking it, reported as a daily limit when the seller is the house.
        if (allowed(env, taker, seller, ask.unitPrice(), quantity, now) < quantity) {
            return Traded.refused(seller.house() ? BookResult.DAILY_LIMIT : BookResult.OUT_OF_STOCK);
        }

        // A one-slot holder that settle fills with its refusal reason.
        BookResult[] why = new BookResult[1];
        Fill fill = settle(env, store, seller, taker, ask.item(), ask.lot().payload(), quantity,
                ask.unitPrice(), false, ceiling, 0L, now, false, why);
        if (fill == null) {
            return Traded.refused(why[0] == null ? BookResult.INTERNAL : why[0]);
        }
        // Money has settled; the listing is then reduced, the goods, which sat in the listing, go
        // to the receiver, and the item is touched.
        afterSellFill(env, ask, quantity);
        boolean toVault = receiver.give(goods);
        touch(ask.item());
        return new Traded(BookResult.OK, fill, toVault);
    }

    /**
     * Sells into a resting bid. The goods are taken from the seller only after every check
     * passes, and restored if settlement refuses.
     */
    public synchronized Traded sellTo(TradeEnv env, AccountId seller, UUID buyId, Lot lot,
            GoodsOrigin origin) {
        // Fills a resting bid with a held lot no larger than the bid's remaining quantity; the lot
        // is never split.
        EconomyStore store = owner();
        if (EconomyHealth.frozen()) {
            return Traded.refused(BookResult.FROZEN);
        }
        if (marketClosed()) {
            return Traded.refused(BookResult.MARKET_CLOSED);
        }
        if (store == null || env == null || seller == null || buyId == null || lot == null || origin == null) {
            return Traded.refused(BookResult.INVALID);
        }
        long now = store.ledger().now();
        BuyOrder bid = buys.get(buyId);
        if (bid == null || bid.expiresAt() <= now) {
            return Traded.refused(BookResult.NOT_FOUND);
        }
        if (bid.owner().equals(seller)) {
            return Traded.refused(BookResult.OWN_ORDER);
        }
        if (!bid.item().equals(lot.item())) {
            return Traded.refused(BookResult.WRONG_ITEM);
        }
        // Buy orders name a plain item; modified stacks are distinct goods.
        if (!lot.pristine()) {
            return Traded.refused(BookResult.MODIFIED_ITEM);
        }
        if (lot.count() > bid.remaining()) {
            return Traded.refused(BookResult.NOT_ENOUGH);
        }
        if (!env.items().tradeable(lot.item())) {
            return Traded.refused(BookResult.UNTRADEABLE);
        }
        if (!origin.holds(lot)) {
            return Traded.refused(BookResult.NOT_HOLDING);
        }
        Party giver = new Party(seller, null, OrderSource.HAND);
        Party buyer = new Party(bid.owner(), bid.id(), bid.source());
        // The highest base price this bid can still cover once volume pricing applies.
        long base = restingBuyBase(env, giver, buyer, lot.item(), bid.unitPrice(), lot.count());
        // restingBuyBase returns 0 when even a base of 1 prices above the bid, so the bid cannot
        // buy at all.
        if (base < 1L) {
            return Traded.refused(BookResult.PRICE_MOVED);
        }
        // The allowance must cover the whole lot, as in buyFrom.
        if (allowed(env, giver, buyer, base, lot.count(), now) < lot.count()) {
            return Traded.refused(buyer.house() ? BookResult.DAILY_LIMIT : BookResult.NOT_ENOUGH);
        }
        // The goods leave the seller only after every check, and are restored below if settlement
        // refuses.
        if (!origin.take(lot)) {
            return Traded.refused(BookResult.NOT_HOLDING);
        }

        BookResult[] why = new BookResult[1];
        Fill fill = settle(env, store, giver, buyer, lot.item(), 0, lot.count(), base, true,
                bid.unitPrice(), bid.escrow(), now, true, why);
        if (fill == null) {
            origin.restore(lot);
            return Traded.refused(why[0] == null ? BookResult.INTERNAL : why[0]);
        }
        // Goods go to the bid's owner by the same route as in matchSell, then the bid is reduced
        // or closed.
        deliverToBuyer(env, store, bid, lot);
        afterBuyFill(env, store, bid, lot.count());
        touch(lot.item());
        return new Traded(BookResult.OK, fill, true);
    }

    /**
     * Settles a standing rule buy directly against a live, matchable listing, within the given
     * budget, at the buyer's unit price.
     */
    public synchronized Traded sweep(TradeEnv env, AccountId buyer, UUID ruleOrderId,
            UUID sellId, int quantity, long budget, GoodsReceiver receiver) {
        // Fills a rule's buy directly from one listing. settle treats the budget as the escrow
        // held and pays from Escrow, not from the rule account's balance.
        EconomyStore store = owner();
        if (EconomyHealth.frozen()) {
            return Traded.refused(BookResult.FROZEN);
        }
        if (marketClosed()) {
            return Traded.refused(BookResult.MARKET_CLOSED);
        }
        if (store == null || env == null || buyer == null || ruleOrderId == null || sellId == null
                || receiver == null
                || quantity < 1 || budget < 1L) {
            return Traded.refused(BookResult.INVALID);
        }
        if (!ruleOwned(store, OrderSource.RULE, ruleOrderId, buyer)) {
            return Traded.refused(BookResult.INVALID);
        }
        long now = store.ledger().now();
        SellOrder ask = sells.get(sellId);
        // Unlike buyFrom, only matchable listings can be swept.
        if (ask == null || ask.expiresAt() <= now || !ask.matchable()) {
            return Traded.refused(BookResult.NOT_FOUND);
        }
        if (ask.owner().equals(buyer)) {
            return Traded.refused(BookResult.OWN_ORDER);
        }
        if (quantity > ask.lot().count()) {
            return Traded.refused(BookResult.OUT_OF_STOCK);
        }
        Lot goods = ask.lot().withCount(quantity);
        if (!receiver.canTake(goods)) {
            return Traded.refused(BookResult.STORAGE_FULL);
        }
        Party seller = new Party(ask.owner(), ask.id(), ask.source());
        Party taker = new Party(buyer, ruleOrderId, OrderSource.RULE);
        if (allowed(env, taker, seller, ask.unitPrice(), quantity, now) < quantity) {
            return Traded.refused(seller.house() ? BookResult.DAILY_LIMIT : BookResult.OUT_OF_STOCK);
        }
        // Priced up front so the budget check uses what the rule will pay. A rule taker never gets
        // a lower quote, so unit is at least the listing price. Example: 5 at 40 with no premium
        // costs 200, within a budget of 250.
        long unit = buyerUnitPrice(env, seller, taker, ask.item(), ask.unitPrice(), quantity);
        if (overflows(unit, quantity) || unit * quantity > budget) {
            return Traded.refused(BookResult.INSUFFICIENT_FUNDS);
        }
        BookResult[] why = new BookResult[1];
        Fill fill = settle(env, store, seller, taker, ask.item(), 0, quantity, ask.unitPrice(),
                true, unit, budget, now, false, why);
        if (fill == null) {
            return Traded.refused(why[0] == null ? BookResult.INTERNAL : why[0]);
        }
        afterSellFill(env, ask, quantity);
        // Whatever the receiver reports is ignored here.
        receiver.give(goods);
        touch(ask.item());
        return new Traded(BookResult.OK, fill, true);
    }

    // Settlement

    /**
     * Moves one contract's money and reports what it settled for. Returns null when it cannot be
     * settled, with {@code why} saying why.
     */
    private Fill settle(TradeEnv env, EconomyStore store, Party seller, Party buyer, String item,
            int payload, int quantity, long unitBase, boolean fromEscrow, long limit, long escrowHeld,
            long now, boolean restingBuy, BookResult[] why) {
        // Both the base and the limit products are overflow-checked before either is multiplied.
        if (quantity < 1 || unitBase < 1L || overflows(unitBase, quantity) || overflows(limit, quantity)) {
            return refuse(why, BookResult.INVALID);
        }
        // base is the seller-side gross at the agreed base price; held is what the buyer committed
        // at its own limit.
        long base = unitBase * quantity;
        long held = limit * quantity;
        // An escrow-funded fill must fit the order's limit and the escrow it still holds. Example:
        // a bid at 50 holding 300 cannot take 7 units, since 350 exceeds 300.
        if (fromEscrow && (unitBase > limit || held > escrowHeld)) {
            return refuse(why, BookResult.PRICE_MOVED);
        }
        // May differ from the base: above it for a premium, below it for a capped discount.
        long unit = buyerUnitPrice(env, seller, buyer, item, unitBase, quantity);
        if (unit > limit || overflows(unit, quantity)) {
            // The buyer's price no longer fits within what the buyer agreed to pay.
            return refuse(why, BookResult.PRICE_MOVED);
        }

        // The market fee is charged on the base, so the seller's net is unaffected by discounts or
        // premiums.
        long fee = Fees.fee(base, env.settings().marketFeePercent());
        long net = base - fee;
        // A player seller must be able to accept the payout as a credit claim.
        boolean playerSeller = seller.account() instanceof PlayerAccountId;
        // Checked before any ledger move, so a blocked payout refuses cleanly.
        if (playerSeller && net > 0L && !canBook(store, seller.account(), net)) {
            return refuse(why, BookResult.PAYOUT_BLOCKED);
        }

        // Example: base 200 with a unit of 18 for 10 units gives paid 180, a discount of 20.
        long paid = unit * quantity;
        LedgerResult result = store.execute(
                plan(seller, buyer, base, paid, fee, net, held, fromEscrow, playerSeller));

        boolean discountSkipped = false;
        // When the Reserve cannot fund the discount, retry at the undiscounted price, provided
        // that still fits the buyer's limit.
        if (result == LedgerResult.RESERVE_SHORT && paid < base) {
            if (unitBase > limit) {
                return refuse(why, BookResult.PRICE_MOVED);
            }
            // With paid equal to base, the retried plan carries no discount or premium move; fee
            // and net stay as computed.
            paid = base;
            discountSkipped = true;
            result = store.execute(plan(seller, buyer, base, paid, fee, net, held, fromEscrow, playerSeller));
        }
        // A second Reserve shortfall, or any other failure, falls to INTERNAL.
        if (!result.ok()) {
            BookResult refusal;
            switch (result) {
                case FROZEN -> refusal = BookResult.FROZEN;
                case FUNDS_LOCKED -> refusal = BookResult.FUNDS_LOCKED;
                case INSUFFICIENT_FUNDS -> refusal = BookResult.INSUFFICIENT_FUNDS;
                default -> refusal = BookResult.INTERNAL;
            }
            return refuse(why, refusal);
        }
        // A player seller's earnings are booked as a credit claim rather than paid directly.
        if (playerSeller) {
            // The plan skipped the direct payout for a player seller, so the net is booked as a
            // claim only once the ledger has succeeded.
            bookClaim(store, seller.account(), TransactionType.MARKET_PAYOUT, net);
        }

        // Must stay identical to the refund plan computes. Example: held 200, base 180, paid 190
        // leaves 10; with paid 170 it leaves 20, since the discount is funded by a budget, not by
        // escrow.
        long refund = fromEscrow ? held - Math.max(paid, base) : 0L;
        // Rule sides hear of every fill; a selling rule is never owed a refund.
        RuleOrders rules = store.ruleOrders();
        if (rules != null) {
            if (seller.rule() && seller.orderId() != null) {
                rules.filled(seller.orderId(), false, quantity, base, paid, 0L, now);
            }
            if (buyer.rule() && buyer.orderId() != null) {
                rules.filled(buyer.orderId(), true, quantity, base, paid, refund, now);
            }
        }
        // Volume is recorded at the base value, not at what the buyer paid.
        volume.record(seller.account(), buyer.account(), item, quantity, base);
        Fill fill = new Fill(seller.orderId(), buyer.orderId(), seller.account(), buyer.account(),
                item, payload, quantity, unitBase, base, paid, fee, net, refund, discountSkipped);
        HouseOrders houses = store.houseOrders();
        if (houses != null) {
            houses.filled(fill, now);
        }
        announce(seller, buyer, item, quantity, unitBase, paid, restingBuy, now);
        return fill;
    }

    /**
     * Each side's venue is set by its counterpart being the house, else by its own rule status,
     * else the board. The buyer's reported price is paid / quantity with integer division: 190
     * over 4 units reports 47.
     */
    private static void announce(Party seller, Party buyer, String item,
                                 int quantity, long unitBase, long paid, boolean restingBuy, long now) {
        EconomyEvents.Venue sellerVenue = buyer.house() ? EconomyEvents.Venue.HOUSE
                : seller.rule() ? EconomyEvents.Venue.AUTO_TRADER : EconomyEvents.Venue.BOARD;
        EconomyEvents.Venue buyerVenue = seller.house() ? EconomyEvents.Venue.HOUSE
                : buyer.rule() ? EconomyEvents.Venue.AUTO_TRADER : EconomyEvents.Venue.BOARD;
        if (seller.account() instanceof PlayerAccountId sellerId) {
            EconomyEventBus.sold(sellerId.playerId(), item, quantity, unitBase, sellerVenue, now);
        }
        if (buyer.account() instanceof PlayerAccountId buyerId) {
            EconomyEventBus.bought(buyerId.playerId(), item, quantity, paid / quantity, buyerVenue, now);
        }
        // Only the owner of the resting order, when it is a player, gets the filled notice; a
        // taker without an order id never does.
        Party resting = restingBuy ? buyer : seller;
        if (resting.orderId() != null && resting.account() instanceof PlayerAccountId owner) {
            EconomyEventBus.filled(owner.playerId(), item, quantity, unitBase, restingBuy, now);
        }
    }

    /** Shared refusal epilogue for {@link #settle}: record the reason, produce no fill. */
    private static Fill refuse(BookResult[] why, BookResult reason) {
        if (why != null) {
            why[0] = reason;
        }
        return null;
    }

    /** The settlement as one ledger plan. */
    private static LedgerPlan plan(Party seller, Party buyer, long base, long paid, long fee,
                                   long net, long held, boolean fromEscrow, boolean playerSeller) {
        // Built in this order: discount payment, buyer deposit into Escrow, market fee, premium,
        // buyer refund, non-player payout. Example: base 200, paid 180: the budget pays 20 to the
        // buyer, who then moves 200 into Escrow, costing the buyer 180 net.
        LedgerPlan.Builder plan = LedgerPlan.builder();
        AccountId payer = buyer.account();
        if (paid < base) {
            // The discount is an unbudgeted payment towards the buyer.
            plan.pay(BudgetKind.UNBUDGETED, payer, base - paid, TransactionType.PRICE_ADJUSTMENT);
        }
        if (!fromEscrow && seller.house()) {
            // Buying from the house may draw on locked funds.
            plan.moveAllowingLocked(payer, SystemAccountId.ESCROW, base, TransactionType.MARKET_PURCHASE);
        } else if (!fromEscrow) {
            plan.move(payer, SystemAccountId.ESCROW, base, TransactionType.MARKET_PURCHASE);
        }
        if (fee > 0L) {
            plan.move(SystemAccountId.ESCROW, SystemAccountId.RESERVE, fee, TransactionType.FEE_MARKET);
        }
        // A premium goes to the Reserve: from Escrow when the order was escrow-funded, which
        // settle's limit check covers, otherwise straight from the buyer.
        if (paid > base) {
            if (fromEscrow) {
                plan.move(SystemAccountId.ESCROW, SystemAccountId.RESERVE, paid - base,
                        TransactionType.PRICE_ADJUSTMENT);
            } else {
                plan.movePlayerFacing(payer, SystemAccountId.RESERVE, paid - base,
                        TransactionType.PRICE_ADJUSTMENT);
            }
        }
        // Zero when the buyer paid from its own account, since nothing beyond the price was held.
        long refund = fromEscrow ? held - Math.max(paid, base) : 0L;
        if (refund > 0L && !buyer.rule()) {
            // A rule's surplus stays in Escrow for the rule to account for.
            plan.move(SystemAccountId.ESCROW, payer, refund, TransactionType.ESCROW_REFUND);
        }
        // Non-player sellers are paid from Escrow within the plan; players get their claim after
        // it succeeds.
        if (!playerSeller && net > 0L) {
            plan.move(SystemAccountId.ESCROW, seller.account(), net, TransactionType.MARKET_PAYOUT);
        }
        return plan.build();
    }

    /**
     * The most a resting buy will pay per unit for this much, given the volume pricing in force.
     * Zero when even one unit costs more than the ceiling.
     *
     * <p>Found by bisection over the base price.
     */
    private static long restingBuyBase(TradeEnv env, Party seller, Party buyer, String item,
            long limit, int available) {
        // Fast path: the bid's own price already fits its limit.
        if (buyerUnitPrice(env, seller, buyer, item, limit, available) <= limit) {
            return limit;
        }
        // Searches bases 1 to limit - 1 for the largest whose buyer price fits, which relies on a
        // higher base never yielding a lower buyer price. Example: if pricing adds 5 per unit, a
        // limit of 100 yields 95.
        long low = 1L;
        long high = limit - 1L;
        long best = 0L;
        while (low <= high) {
            // This midpoint form cannot overflow where low + high could.
            long middle = low + (high - low) / 2L;
            if (buyerUnitPrice(env, seller, buyer, item, middle, available) <= limit) {
                best = middle;
                low = middle + 1L;
            } else {
                high = middle - 1L;
            }
        }
        return best;
    }

    /**
     * What the buyer will actually pay per unit once volume pricing is applied. Volume pricing
     * applies only where both sides are players; otherwise the listed price stands. A lower quote
     * is capped by the market fee, and is ignored when either side is a rule. A failing pricing
     * source leaves the listed price.
     */
    private static long buyerUnitPrice(TradeEnv env, Party seller, Party buyer, String item,
            long unitBase, int available) {
        // Volume pricing is consulted only when both sides are players.
        if (!(seller.account() instanceof PlayerAccountId)
                || !(buyer.account() instanceof PlayerAccountId)) {
            return unitBase;
        }
        // The seller's order id when there is one, else the buyer's; when neither has one the nil
        // UUID is passed.
        UUID listing = seller.orderId() != null ? seller.orderId() : buyer.orderId();
        long unit;
        try {
            // Both the quote and the quantity passed are floored at 1.
            unit = Math.max(1L, env.pricing().unitPrice(buyer.account(),
                    listing == null ? new UUID(0L, 0L) : listing, item, unitBase, Math.max(1, available)));
        } catch (RuntimeException ignored) {
            return unitBase;
        }
        // A quote at or above the base is taken as is, with no cap.
        if (unit >= unitBase) {
            return unit;
        }
        if (seller.rule() || buyer.rule()) {
            return unitBase;
        }
        return Settlement.cappedUnitPrice(unitBase, unit, env.settings().marketFeePercent());
    }

    /**
     * How much of a contract may happen: rule allowances and house allowances both bound it.
     *
     * <p>Returns -1 when the incoming rule has no allowance left, so the caller stops walking
     * rather than merely skipping.
     */
    private int allowed(TradeEnv env, Party incoming, Party resting, long unitBase, int wanted, long now) {
        // Bounds a contract by, in turn, the incoming rule's allowance, the resting rule's, and
        // the house allowance of either house side. A house side without house orders or an order
        // id allows nothing. Example: wanted 10, incoming rule allowance 6, resting house
        // allowance 4 gives 4.
        EconomyStore store = owner();
        RuleOrders rules = store == null ? null : store.ruleOrders();
        HouseOrders houses = store == null ? null : store.houseOrders();
        int quantity = wanted;
        if (rules != null && incoming.rule() && incoming.orderId() != null) {
            quantity = Math.min(quantity, rules.allowance(env, incoming.orderId(), unitBase, quantity, now));
            // Only the incoming rule's exhaustion yields -1; any other limit reaching zero yields
            // 0, and the caller skips to the next order.
            if (quantity <= 0) {
                return -1;
            }
        }
        if (rules != null && resting.rule() && resting.orderId() != null) {
            quantity = Math.min(quantity, rules.allowance(env, resting.orderId(), unitBase, quantity, now));
        }
        if (incoming.house()) {
            quantity = Math.min(quantity, houses == null || incoming.orderId() == null ? 0
                    : houses.allowance(incoming.orderId(), resting.account(), quantity, now));
        }
        if (resting.house()) {
            quantity = Math.min(quantity, houses == null || resting.orderId() == null ? 0
                    : houses.allowance(resting.orderId(), incoming.account(), quantity, now));
        }
        return Math.max(0, quantity);
    }

    // Removal after a fill

    private void afterSellFill(TradeEnv env, SellOrder ask, int quantity) {
        // Removed first so the owner count and the index entry come out exactly; a remainder is
        // re-put as a fresh entry. The alert is raised on partial fills too.
        removeSell(ask);
        if (ask.source() != OrderSource.RULE) {
            env.alerts().raise(ask.owner(), EconomyAlerts.Kind.ORDER_FILLED);
        }
        int left = ask.lot().count() - quantity;
        if (left > 0) {
            putSell(ask.withCount(left));
            return;
        }
        // A fully filled rule listing is reported closed with nothing left over.
        EconomyStore store = owner();
        RuleOrders rules = store == null ? null : store.ruleOrders();
        if (ask.source() == OrderSource.RULE && rules != null) {
            rules.closed(env, ask.id(), 0L, null);
        }
    }

    /**
     * Escrow is reduced at the bid's own unit price, the same per-unit amount settle checked
     * against. Example: a bid at 50 holding 500 for 10, filled for 4, keeps 6 units and 300.
     */
    private void afterBuyFill(TradeEnv env, EconomyStore store, BuyOrder bid, int quantity) {
        removeBuy(bid);
        if (bid.source() != OrderSource.RULE) {
            env.alerts().raise(bid.owner(), EconomyAlerts.Kind.ORDER_FILLED);
        }
        int left = bid.remaining() - quantity;
        long escrow = bid.escrow() - bid.unitPrice() * quantity;
        if (left > 0) {
            putBuy(bid.after(left, escrow));
            return;
        }
        // A fully filled non-rule bid normally has zero escrow, for which closeBuy reports success
        // at once.
        if (!closeBuy(env, store, bid, escrow) && escrow > 0L) {
            // The leftover escrow could not be returned; it goes to the Reserve.
            store.execute(LedgerPlan.of(SystemAccountId.ESCROW, SystemAccountId.RESERVE,
                    escrow, TransactionType.ESCROW_REFUND));
        }
    }

    /** Gives bought goods to the buyer: its rule, a system delivery, or the vault. */
    private static void deliverToBuyer(TradeEnv env, EconomyStore store, BuyOrder bid, Lot goods) {
        // When the rule declines the goods, delivery falls through to the system and vault routes.
        RuleOrders rules = store.ruleOrders();
        if (bid.source() == OrderSource.RULE && rules != null) {
            if (rules.deliver(env, bid.id(), goods)) {
                return;
            }
        }
        // A system account takes goods directly only when a delivery handles it.
        if (bid.owner() instanceof SystemAccountId system) {
            SystemDelivery delivery = env.systemDelivery();
            if (delivery != null && delivery.handles(system)) {
                delivery.deliver(system, goods);
                return;
            }
        }
        VaultGoods.deliver(store, env, bid.owner(), goods);
    }

    // Cancelling and expiring

    /**
     * Cancels one order and returns what it still holds.
     *
     * <p>A sell order is refused when the owner's vault cannot take the goods back; a buy order
     * is refused when its escrow cannot be refunded as a claim. Rule orders cannot be cancelled
     * here.
     */
    public synchronized CancelResult cancel(TradeEnv env, UUID id, AccountId actor) {
        // Unlike placing and trading, cancelling is not blocked when the market is closed.
        EconomyStore store = owner();
        if (EconomyHealth.frozen()) {
            return CancelResult.FROZEN;
        }
        if (store == null || env == null || id == null || actor == null) {
            return CancelResult.NOT_FOUND;
        }
        SellOrder ask = sells.get(id);
        if (ask != null) {
            // Another owner's listing is reported as not found rather than refused.
            if (!ask.owner().equals(actor)) {
                return CancelResult.NOT_FOUND;
            }
            if (ask.source() == OrderSource.RULE) {
                // Rule orders are managed by their rule.
                return CancelResult.NOT_CANCELLABLE;
            }
            // Only player owners need vault room for the returned goods; system owners are handled
            // by closeSell's delivery route.
            if (actor instanceof PlayerAccountId && !store.vault().canAccept(
                    actor, List.of(ask.lot()), env.settings().vaultTradeCap(), env.limit())) {
                return CancelResult.CLAIMS_FULL;
            }
            // Removed and indexed out before the goods are handed back.
            removeSell(ask);
            closeSell(env, store, ask);
            touch(ask.item());
            return CancelResult.CANCELLED;
        }
        BuyOrder bid = buys.get(id);
        if (bid != null && bid.owner().equals(actor)) {
            if (bid.source() == OrderSource.RULE) {
                return CancelResult.NOT_CANCELLABLE;
            }
            // A pre-check on the refund claim; closeBuy below can still fail, so the order is
            // re-put then.
            if (actor instanceof PlayerAccountId && bid.escrow() > 0L && !canBook(store, actor, bid.escrow())) {
                return CancelResult.REFUND_BLOCKED;
            }
            removeBuy(bid);
            if (!closeBuy(env, store, bid, bid.escrow())) {
                // The same order object goes back in with its original sequence, so it keeps its
                // place at its price.
                putBuy(bid);
                return CancelResult.REFUND_BLOCKED;
            }
            touch(bid.item());
            return CancelResult.CANCELLED;
        }
        return CancelResult.NOT_FOUND;
    }

    /** Takes a rule order out of the book and hands back its escrow or goods. */
    public synchronized Released release(UUID id) {
        // Only rule orders are released; anything else gives null. No ledger move or delivery
        // happens here, and the caller takes charge of the escrow or goods returned.
        SellOrder ask = id == null ? null : sells.get(id);
        if (ask != null && ask.source() == OrderSource.RULE) {
            removeSell(ask);
            touch(ask.item());
            return new Released(0L, ask.lot());
        }
        BuyOrder bid = id == null ? null : buys.get(id);
        if (bid != null && bid.source() == OrderSource.RULE) {
            removeBuy(bid);
            touch(bid.item());
            return new Released(bid.escrow(), null);
        }
        return null;
    }

    /**
     * Retires every order past its deadline whose owner can take back what it holds.
     * Returns how many were closed.
     */
    public synchronized int expire(TradeEnv env, long now) {
        // Refuses to act while frozen, returning zero.
        EconomyStore store = owner();
        if (store == null || env == null || EconomyHealth.frozen()) {
            return 0;
        }
        int closed = 0;
        // Iterates a copy because closing removes entries from the map being walked.
        for (SellOrder ask : new ArrayList<>(sells.values())) {
            // System owners are skipped until a delivery handles them; they are retried on a later
            // call.
            if (ask.expiresAt() <= now && canClose(env, ask.owner())) {
                removeSell(ask);
                closeSell(env, store, ask);
                touch(ask.item());
                closed++;
            }
        }
        // Buy orders are walked after all sells, again over a copy.
        for (BuyOrder bid : new ArrayList<>(buys.values())) {
            if (bid.expiresAt() <= now && canClose(env, bid.owner())) {
                removeBuy(bid);
                if (!closeBuy(env, store, bid, bid.escrow())) {
                    // The refund could not be made: keep the order live.
                    putBuy(bid);
                    continue;
                }
                touch(bid.item());
                closed++;
            }
        }
        return closed;
    }

    /**
     * Players and other non-system owners can always take back their orders.
     */
    private static boolean canClose(TradeEnv env, AccountId owner) {
        if (owner instanceof SystemAccountId system) {
            SystemDelivery delivery = env.systemDelivery();
            return delivery != null && delivery.handles(system);
        }
        return true;
    }

    /**
     * Routes a closing listing's goods: to its rule if the rule accepts them, else to a handling
     * system delivery, else to the owner's vault.
     */
    private static void closeSell(TradeEnv env, EconomyStore store, SellOrder ask) {
        RuleOrders rules = store.ruleOrders();
        if (ask.source() == OrderSource.RULE && rules != null) {
            if (rules.closed(env, ask.id(), 0L, ask.lot())) {
                return;
            }
        }
        if (ask.owner() instanceof SystemAccountId system) {
            SystemDelivery delivery = env.systemDelivery();
            if (delivery != null && delivery.handles(system)) {
                delivery.deliver(system, ask.lot());
                return;
            }
        }
        VaultGoods.deliver(store, env, ask.owner(), ask.lot());
    }

    /**
     * Hands back a closing bid's escrow and reports whether that worked. A rule receives it when
     * it accepts; otherwise non-positive escrow needs nothing, a player gets a credit claim, and
     * any other owner is paid from Escrow.
     */
    private static boolean closeBuy(TradeEnv env, EconomyStore store, BuyOrder bid, long escrow) {
        RuleOrders rules = store.ruleOrders();
        if (bid.source() == OrderSource.RULE && rules != null) {
            // Negative escrow is clamped to zero for the rule.
            if (rules.closed(env, bid.id(), Math.max(0L, escrow), null)) {
                return true;
            }
        }
        if (escrow <= 0L) {
            return true;
        }
        if (bid.owner() instanceof PlayerAccountId player) {
            return store.market().addCreditClaim(player.playerId(), escrow, TransactionType.ESCROW_REFUND);
        }
        return store.execute(LedgerPlan.of(SystemAccountId.ESCROW, bid.owner(),
                escrow, TransactionType.ESCROW_REFUND)).ok();
    }

    /**
     * True for non-player accounts and non-positive amounts; otherwise the market decides whether
     * the player can take a claim of this size.
     */
    private static boolean canBook(EconomyStore store, AccountId account, long amount) {
        return !(account instanceof PlayerAccountId player)
                || (amount <= 0L || store.market().canAcceptCreditClaim(player.playerId(), amount));
    }

    /**
     * Books a player payout as a credit claim; non-players and non-positive amounts need none.
     */
    private static void bookClaim(EconomyStore store, AccountId account,
            TransactionType reason, long amount) {
        if (amount <= 0L || !(account instanceof PlayerAccountId player)) {
            return;
        }
        if (store.market().addCreditClaim(player.playerId(), amount, reason)) {
            return;
        }
        // The claim could not be recorded after settlement; the amount moves from Escrow to the
        // Reserve so it is not left in Escrow.
        NeroEconomyCommon.LOGGER.warn("[NeroEconomy] A credit claim could not be recorded; the "
                + "amount was returned to the Reserve.");
        // Keeps Escrow from holding value no one can claim after the trade has settled.
        store.execute(LedgerPlan.of(SystemAccountId.ESCROW, SystemAccountId.RESERVE,
                amount, TransactionType.ESCROW_REFUND));
    }

    // Restoration

    /** Re-seats a listing as a hand order under an existing id. */
    public synchronized boolean adoptSell(UUID id, AccountId owner, Lot lot, long unitPrice, long expiresAt) {
        // Sets no quantity cap, tradeability or fee; the caller supplies the deadline. A fresh
        // sequence puts it behind orders already resting at the same price.
        if (id == null || owner == null || lot == null || unitPrice < 1L || taken(id)) {
            return false;
        }
        putSell(new SellOrder(id, owner, lot, unitPrice, nextSequence++, expiresAt, OrderSource.HAND));
        touch(lot.item());
        return true;
    }

    /** Re-seats a buy order as a hand order, keeping the escrow it already holds. */
    public synchronized boolean adoptBuy(UUID id, AccountId owner, String item, int remaining,
                                         long unitPrice, long escrow, long expiresAt) {
        // Only the id, owner, item, remaining, price and escrow sign are checked; the escrow is
        // taken as given.
        if (id == null || owner == null || item == null || item.isBlank() || remaining < 1
                || unitPrice < 1L || escrow < 0L || taken(id)) {
            return false;
        }
        putBuy(new BuyOrder(id, owner, item, remaining, unitPrice, escrow, nextSequence++,
                expiresAt, OrderSource.HAND));
        touch(item);
        return true;
    }

    /** Removes every order a player owns without closing it: the destruction path for deletion. */
    public synchronized List<Lot> forgetPlayer(UUID player) {
        // Nothing is delivered or refunded: the lots are returned to the caller and the buy escrow
        // is swept in one total.
        if (player == null) {
            return List.of();
        }
        AccountId account = new PlayerAccountId(player);
        // The player's traded volume is forgotten before the orders are removed.
        volume.forget(account);
        List<Lot> destroyed = new ArrayList<>();
        for (SellOrder ask : new ArrayList<>(sells.values())) {
            if (!ask.owner().equals(account)) {
                continue;
            }
            removeSell(ask);
            destroyed.add(ask.lot());
            // Each removal is touched so viewers and rules see the item change.
            touch(ask.item());
        }
        long escrow = 0L;
        for (BuyOrder bid : new ArrayList<>(buys.values())) {
            if (!bid.owner().equals(account)) {
                continue;
            }
            removeBuy(bid);
            escrow = EscrowMath.total(escrow, bid.escrow());
            touch(bid.item());
        }
        // The escrow the removed buy orders held is swept by the ledger.
        EconomySavedData ledger = ledger();
        if (ledger != null && escrow > 0L) {
            ledger.sweepErasedEscrow(escrow);
        }
        return destroyed;
    }

    /** One player's sell and buy orders, for a data export. */
    public synchronized JsonObject exportFor(UUID player) {
        // Sell rows carry count but not payload; buy rows add remaining and escrow. Orders appear
        // in book order.
        JsonObject out = new JsonObject();
        AccountId account = Accounts.of(player);
        JsonArray selling = new JsonArray();
        for (SellOrder ask : sells.values()) {
            if (!ask.owner().equals(account)) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", ask.id().toString());
            row.addProperty("item", ask.item());
            row.addProperty("count", ask.lot().count());
            row.addProperty("unit_price", ask.unitPrice());
            row.addProperty("expires_at", ask.expiresAt());
            row.addProperty("source", ask.source().name());
            selling.add(row);
        }
        out.add("sell_orders", selling);
        JsonArray buying = new JsonArray();
        for (BuyOrder bid : buys.values()) {
            if (!bid.owner().equals(account)) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", bid.id().toString());
            row.addProperty("item", bid.item());
            row.addProperty("remaining", bid.remaining());
            row.addProperty("unit_price", bid.unitPrice());
            row.addProperty("escrow", bid.escrow());
            row.addProperty("expires_at", bid.expiresAt());
            row.addProperty("source", bid.source().name());
            buying.add(row);
        }
        out.add("buy_orders", buying);
        return out;
    }

    // Validation and indexing

    /** A rule posting must be a live order of the rule account that presents it. */
    private static boolean ruleOwned(EconomyStore store, OrderSource source, UUID orderId,
                                     AccountId owner) {
        // Non-rule postings pass.
        if (source != OrderSource.RULE) {
            return true;
        }
        RuleOrders rules = store.ruleOrders();
        return rules != null && orderId != null && rules.owns(orderId, owner);
    }

    /**
     * Players may post hand and rule orders; a non-player may post only a house order and only
     * through a house system account whose delivery handles it. Every other combination is
     * refused.
     */
    private static boolean mayOwn(TradeEnv env, AccountId owner, OrderSource source) {
        if (owner instanceof PlayerAccountId) {
            // Players may not post house orders.
            return source != OrderSource.HOUSE;
        }
        // A house order needs a house system account with a delivery that handles it.
        if (owner instanceof SystemAccountId system && source == OrderSource.HOUSE) {
            SystemDelivery delivery = env.systemDelivery();
            return system.isHouse() && delivery != null && delivery.handles(system);
        }
        return false;
    }

    /** Whether {@code unitPrice * quantity} cannot fit a long. */
    private static boolean overflows(long unitPrice, int quantity) {
        // Negative inputs count as overflowing; quantity zero never does. Example: price 10^18 by
        // 10 exceeds Long.MAX_VALUE / 10, so it overflows.
        return unitPrice < 0L || quantity < 0
                || (quantity > 0 && unitPrice > Long.MAX_VALUE / quantity);
    }

    /** A deadline that cannot wrap. An absurd lifetime degrades to "never", not to past. */
    private static long expiry(TradeEnv env, long now) {
        // A lifetime below 1 ms becomes 1 ms, so a new order is never already expired.
        long duration = Math.max(1L, env.settings().orderDurationMillis());
        return Long.MAX_VALUE - now < duration ? Long.MAX_VALUE : now + duration;
    }

    /**
     * Ids are unique across both sides of the book.
     */
    private boolean taken(UUID id) {
        return id != null && (sells.containsKey(id) || buys.containsKey(id));
    }

    /**
     * Draws random ids until one is unused on either side.
     */
    private UUID freshId() {
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (taken(id));
        return id;
    }

    /**
     * Non-matchable listings stay out of asks, so matching and sweeps never see them, while
     * buyFrom can still reach them by id.
     */
    private void putSell(SellOrder order) {
        sells.put(order.id(), order);
        sellCounts.merge(order.owner(), 1, Integer::sum);
        if (order.matchable()) {
            asks.computeIfAbsent(order.item(), item -> new TreeSet<>(ASKS)).add(order);
        }
    }

    private void removeSell(SellOrder order) {
        // Returns early for an order no longer in the book, so the owner count is never
        // decremented twice.
        if (sells.remove(order.id()) == null) {
            return;
        }
        // Dropping the entry at zero keeps sellCounts free of empty owners.
        sellCounts.computeIfPresent(order.owner(), (owner, count) -> count <= 1 ? null : count - 1);
        TreeSet<SellOrder> side = asks.get(order.item());
        // The set locates the order through ASKS, so the order passed must carry the price,
        // sequence and id it was inserted with.
        if (side != null && side.remove(order) && side.isEmpty()) {
            asks.remove(order.item());
        }
    }

    private void putBuy(BuyOrder order) {
        buys.put(order.id(), order);
        buyCounts.merge(order.owner(), 1, Integer::sum);
        // Every bid is indexed, unlike sells.
        bids.computeIfAbsent(order.item(), item -> new TreeSet<>(BIDS)).add(order);
    }

    private void removeBuy(BuyOrder order) {
        // Same idempotent guard as removeSell.
        if (buys.remove(order.id()) == null) {
            return;
        }
        buyCounts.computeIfPresent(order.owner(), (owner, count) -> count <= 1 ? null : count - 1);
        // The set locates the order through BIDS, so its price, sequence and id must match the
        // stored entry.
        TreeSet<BuyOrder> side = bids.get(order.item());
        if (side != null && side.remove(order) && side.isEmpty()) {
            bids.remove(order.item());
        }
    }

    // Persistence

    private record SellRow(String id, String owner, String item, int count, int payload,
                           long price, long sequence, long expires, String source) {
        /**
         * Payload, sequence and source are optional, defaulting to 0, 0 and HAND.
         */
        static final Codec<SellRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(SellRow::id),
                Codec.STRING.fieldOf("owner").forGetter(SellRow::owner),
                Codec.STRING.fieldOf("item").forGetter(SellRow::item),
                Codec.INT.fieldOf("count").forGetter(SellRow::count),
                Codec.INT.optionalFieldOf("payload", 0).forGetter(SellRow::payload),
                Codec.LONG.fieldOf("price").forGetter(SellRow::price),
                Codec.LONG.optionalFieldOf("sequence", 0L).forGetter(SellRow::sequence),
                Codec.LONG.fieldOf("expires").forGetter(SellRow::expires),
                Codec.STRING.optionalFieldOf("source", OrderSource.HAND.name()).forGetter(SellRow::source)
        ).apply(instance, SellRow::new));
    }

    /**
     * Sequence and source are optional, defaulting to 0 and HAND; escrow is required.
     */
    private record BuyRow(String id, String owner, String item, int remaining, long price,
                          long escrow, long sequence, long expires, String source) {
        static final Codec<BuyRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(BuyRow::id),
                Codec.STRING.fieldOf("owner").forGetter(BuyRow::owner),
                Codec.STRING.fieldOf("item").forGetter(BuyRow::item),
                Codec.INT.fieldOf("remaining").forGetter(BuyRow::remaining),
                Codec.LONG.fieldOf("price").forGetter(BuyRow::price),
                Codec.LONG.fieldOf("escrow").forGetter(BuyRow::escrow),
                Codec.LONG.optionalFieldOf("sequence", 0L).forGetter(BuyRow::sequence),
                Codec.LONG.fieldOf("expires").forGetter(BuyRow::expires),
                Codec.STRING.optionalFieldOf("source", OrderSource.HAND.name()).forGetter(BuyRow::source)
        ).apply(instance, BuyRow::new));
    }

    private static Codec<BookSection> codec() {
        // next_sequence defaults to 1, the value of an empty book; the row getters take the
        // section lock while saving.
        return RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.optionalFieldOf("next_sequence", 1L)
                        .forGetter(section -> section.nextSequence),
                SellRow.CODEC.listOf().optionalFieldOf("sells", List.of()).forGetter(BookSection::sellRows),
                BuyRow.CODEC.listOf().optionalFieldOf("buys", List.of()).forGetter(BookSection::buyRows)
        ).apply(instance, BookSection::fromRows));
    }

    private synchronized List<SellRow> sellRows() {
        List<SellRow> rows = new ArrayList<>(sells.size());
        for (SellOrder ask : sells.values()) {
            // The owner is written as its stable key, which Accounts.parse reads back on load.
            rows.add(new SellRow(ask.id().toString(), ask.owner().stableKey(), ask.item(), ask.lot().count(),
                    ask.lot().payload(), ask.unitPrice(),
                    ask.sequence(), ask.expiresAt(), ask.source().name()));
        }
        return rows;
    }

    private synchronized List<BuyRow> buyRows() {
        List<BuyRow> rows = new ArrayList<>(buys.size());
        for (BuyOrder bid : buys.values()) {
            rows.add(new BuyRow(bid.id().toString(), bid.owner().stableKey(), bid.item(), bid.remaining(),
                    bid.unitPrice(), bid.escrow(),
                    bid.sequence(), bid.expiresAt(), bid.source().name()));
        }
        return rows;
    }

    /**
     * Builds a fresh section with putSell and putBuy directly, so loading neither stamps revisions
     * nor marks the section dirty. Invalid rows and repeated ids are dropped, the first row with
     * an id winning.
     */
    private static BookSection fromRows(long nextSequence, List<SellRow> sellRows, List<BuyRow> buyRows) {
        BookSection section = new BookSection();
        // The counter must exceed every loaded sequence so new postings sort after them. Example:
        // stored next_sequence 5 with rows at 3 and 9 gives 10.
        long highest = Math.max(1L, nextSequence);
        for (SellRow row : sellRows) {
            try {
                AccountId owner = Accounts.parse(row.owner());
                // A listing must have a parseable owner, a valid lot and a price of at least 1.
                if (owner == null || !Lot.valid(row.item(), row.count(), row.payload()) || row.price() < 1L) {
                    continue;
                }
                // Throws IllegalArgumentException on a malformed id, which the catch below turns
                // into a dropped row.
                UUID id = UUID.fromString(row.id());
                if (section.taken(id)) {
                    continue;
                }
                // A negative stored sequence is clamped to zero.
                section.putSell(new SellOrder(id, owner, new Lot(row.item(), row.count(), row.payload()),
                        row.price(), Math.max(0L, row.sequence()), row.expires(),
                        OrderSource.parse(row.source())));
                highest = Math.max(highest, row.sequence() + 1L);
            } catch (IllegalArgumentException ignored) {
                // Malformed order record: drop it.
            }
        }
        for (BuyRow row : buyRows) {
            try {
                AccountId owner = Accounts.parse(row.owner());
                // Zero escrow is accepted.
                if (owner == null || row.remaining() < 1 || row.price() < 1L || row.escrow() < 0L) {
                    continue;
                }
                UUID id = UUID.fromString(row.id());
                if (section.taken(id)) {
                    continue;
                }
                // The item string is stored as read, with no lot check as for sells.
                section.putBuy(new BuyOrder(id, owner, row.item(),
                        row.remaining(), row.price(), row.escrow(), Math.max(0L, row.sequence()),
                        row.expires(), OrderSource.parse(row.source())));
                highest = Math.max(highest, row.sequence() + 1L);
            } catch (IllegalArgumentException ignored) {
                // Malformed order record: drop it.
            }
        }
        // Set once all rows are in, so posting order resumes after the highest loaded sequence.
        section.nextSequence = highest;
        return section;
    }
}
