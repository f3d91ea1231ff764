/*
 * Runs NPC market makers per commodity: each tracked commodity keeps idle stock, today's turnover,
 * ask and bid price pressure and a drifting reference price, and rests at most one ask plus one
 * bid per stocked item in the order book. step drives the cycle in a fixed order: roll the day,
 * sync states from the commodity registry, fold player-to-player tallies into reference drift,
 * rerun the arbitrage guard, decay pressure and restock, fund houses from the reserve, requote,
 * then sweep surplus back. The book calls back through allowance and filled to ration and record
 * house trades, and through the delivery sink to land goods. Public entry points synchronize on
 * the section, and CODEC saves and restores it.
 */
package za.co.weldedor.neroeconomy.house;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.book.BookSection;
import za.co.weldedor.neroeconomy.book.BuyOrder;
import za.co.weldedor.neroeconomy.book.Fill;
import za.co.weldedor.neroeconomy.book.GoodsOrigin;
import za.co.weldedor.neroeconomy.book.GoodsReceiver;
import za.co.weldedor.neroeconomy.book.HouseOrders;
import za.co.weldedor.neroeconomy.book.OrderSource;
import za.co.weldedor.neroeconomy.book.Placed;
import za.co.weldedor.neroeconomy.book.SellOrder;
import za.co.weldedor.neroeconomy.commodity.CommodityDefinition;
import za.co.weldedor.neroeconomy.commodity.CommodityRegistry;
import za.co.weldedor.neroeconomy.economy.BudgetKind;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.LedgerPlan;
import za.co.weldedor.neroeconomy.economy.Reserve;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.goods.LotHolder;
import za.co.weldedor.neroeconomy.guard.ArbitrageGuard;
import za.co.weldedor.neroeconomy.trade.SystemDelivery;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

/**
 * Per-commodity NPC houses: one resting ask and one resting bid per item, priced by
 * {@link HousePricing} off a drifting reference price.
 *
 * <p>Indexes (order id to commodity, item to commodity) are derived state rebuilt on load and step.
 * Saved size is bounded: at most 16 items per commodity, per-account day rows behind a cap, and the
 * pending reference-drift table bounded by 4096 items and 256 pairs each.
 */
public final class HouseSection extends EconomySection implements LotHolder, HouseOrders {
    /**
     * Written through the synchronized row getters below and read back through fromRows, which
     * clamps every number and rebuilds the derived indexes.
     */
    public static final Codec<HouseSection> CODEC = codec();

    /** Upper bound on tracked commodities. */
    public static final int MAX_COMMODITIES = 4096;
    /**
     * Only the first 16 registry items of a commodity get stock entries at sync, and a load keeps
     * at most 16 stock rows per commodity.
     */
    public static final int MAX_ITEMS = 16;
    /**
     * Counts (player, commodity) rows across all players; once reached, a player without a row
     * gets no allowance and fills cannot create one.
     */
    public static final int MAX_ACCOUNT_ROWS = 32768;
    /**
     * A player not yet in referenceCounted once this many are tracked gets zero reference room, so
     * their trades add nothing to drift.
     */
    public static final int MAX_REFERENCE_ACCOUNTS = 8192;
    /**
     * New items beyond this many are dropped from the pending drift tally; items already present
     * keep accumulating.
     */
    public static final int MAX_PENDING_ITEMS = 4096;
    /**
     * Beyond this many buyer/seller pairs for one item, new pairs are not tracked, although the
     * item tally still grows.
     */
    public static final int MAX_PAIRS_PER_ITEM = 256;
    /** The daily NPC volume limit rations out as daily volume divided by this many chunks. */
    public static final int CHUNKS = 8;

    /**
     * Fixed high half of every order id this section generates; the low half is orderSequence.
     */
    private static final long ORDER_ID_HIGH = 0x4E45524F484F5553L;
    /**
     * Scales a per-day restock rate down to one step's length.
     */
    private static final long DAY_MILLIS = 86_400_000L;
    /**
     * Sentinel for "no day yet"; as the smallest long, any real day compares greater, so the first
     * roll, guard check and quote always fire.
     */
    private static final long NEVER = Long.MIN_VALUE;

    /** Per-commodity NPC policy, taken from the commodity definition at sync. */
    public record Limits(long supply, long demand, long accountBuy, long accountSell, long stockCap,
                         double elasticity, double recovery, double restockPerDay, int spreadBps,
                         boolean sells, boolean buys) {
        /**
         * All volumes zero and both sides off; recovery 1 and spread 200 match the codec defaults,
         * so a save without limits decodes to this value.
         */
        public static final Limits NONE = new Limits(0, 0, 0, 0, 0, 0, 1, 0, 200, false, false);

        /**
         * Every field is optional with the same defaults as NONE, so partial or older rows still
         * decode.
         */
        static final Codec<Limits> CODEC = RecordCodecBuilder.create((i) -> i.group(
                Codec.LONG.optionalFieldOf("supply", 0L).forGetter(Limits::supply),
                Codec.LONG.optionalFieldOf("demand", 0L).forGetter(Limits::demand),
                Codec.LONG.optionalFieldOf("account_buy", 0L).forGetter(Limits::accountBuy),
                Codec.LONG.optionalFieldOf("account_sell", 0L).forGetter(Limits::accountSell),
                Codec.LONG.optionalFieldOf("stock_cap", 0L).forGetter(Limits::stockCap),
                Codec.DOUBLE.optionalFieldOf("elasticity", 0D).forGetter(Limits::elasticity),
                Codec.DOUBLE.optionalFieldOf("recovery", 1D).forGetter(Limits::recovery),
                Codec.DOUBLE.optionalFieldOf("restock", 0D).forGetter(Limits::restockPerDay),
                Codec.INT.optionalFieldOf("spread", 200).forGetter(Limits::spreadBps),
                Codec.BOOL.optionalFieldOf("sells", false).forGetter(Limits::sells),
                Codec.BOOL.optionalFieldOf("buys", false).forGetter(Limits::buys)
        ).apply(i, Limits::new));

        /**
         * The stock cap is twice the daily supply; multiplyExact throws ArithmeticException on
         * overflow rather than wrapping, which propagates out of sync. The sell and buy flags come
         * from the registry's decision passed in, not straight from the definition.
         */
        static Limits of(CommodityDefinition c, HouseDefinition house, boolean allowSell, boolean allowBuy) {
            return new Limits(c.npcDailySupply(), c.npcDailyDemand(), c.perAccountDailyBuy(),
                    c.perAccountDailySell(), Math.multiplyExact(c.npcDailySupply(), 2), c.elasticity(),
                    c.recovery(), house.restockPerDay(), c.spreadBps(), allowSell, allowBuy);
        }
    }

    /**
     * Mutable record of one commodity's NPC position, keyed by commodity key.
     */
    private static final class State {
        final String key;
        String house;
        /**
         * The definition's reference price in whole units; when it changes at sync, refMillis and
         * dayOpen are reset to it.
         */
        long dataReference;
        /**
         * Reference price scaled by HousePricing.MILLI; drift moves it and both ask and bid derive
         * from it.
         */
        long refMillis;
        /**
         * Idle stock per item; its keys also decide which items get a bid and which items byItem
         * routes to this state.
         */
        final TreeMap<String, Long> stock = new TreeMap<>();
        /**
         * Units sold to players today; reset by roll and compared against limits.supply.
         */
        long sold;
        /**
         * Units bought from players today; reset by roll and compared against limits.demand.
         */
        long bought;
        /**
         * Base value of today's house fills, used only to rank commodities in report.
         */
        long value;
        /**
         * Grows with each player buy from the ask and decays every step toward recovery; raises
         * the quoted ask.
         */
        long askPressure;
        /**
         * Grows with each player sale into a bid and decays every step; feeds the quoted bid.
         */
        long bidPressure;
        Limits limits = Limits.NONE;
        /** The live resting ask (at most one resting sell). */
        UUID askOrder;
        /** One resting bid per item. */
        final TreeMap<String, UUID> bids = new TreeMap<>();
        /**
         * Set by filled so requoteDirty can refresh just the touched states; cleared at the start
         * of requote.
         */
        boolean dirty;
        /** Reference at the start of the economy day; bounds the day's drift. */
        long dayOpen;

        /**
         * The house, limits and prices stay unset until sync or fromRows fills them in.
         */
        State(String key) {
            this.key = key;
        }

        /**
         * Idle stock only; held adds the units resting in the live ask.
         */
        long stockTotal() {
            long t = 0;
            for (long v : stock.values()) t += v;
            return t;
        }
    }

    /**
     * Today's money flow for one house: paid is base paid to players on bid fills, received is the
     * seller proceeds on ask fills.
     */
    private static final class HouseDay {
        long paid;
        long received;
    }

    /**
     * Sorted by key, so stepping, requoting and saving all run in commodity key order.
     */
    private final TreeMap<String, State> states = new TreeMap<>();
    /** Derived indexes, rebuilt on load and step. */
    private final Map<UUID, State> byOrder = new HashMap<>();
    /**
     * Item to state; when two commodities list the same item, the state first in key order wins.
     */
    private final Map<String, State> byItem = new HashMap<>();
    /**
     * Per-house flow for the current day, cleared by roll.
     */
    private final TreeMap<String, HouseDay> houseDays = new TreeMap<>();
    /**
     * Per player, per commodity, {units bought from houses, units sold to houses} today; cleared
     * by roll.
     */
    private final Map<UUID, TreeMap<String, long[]>> accounts = new LinkedHashMap<>();
    /**
     * Number of inner rows across accounts, kept in step by row, roll and forgetPlayer.
     */
    private int accountRows;
    /** Value each player has counted toward reference prices today, for at most 8192 players. */
    private final Map<UUID, Long> referenceCounted = new LinkedHashMap<>();
    /** Pending reference-drift tallies by item, folded into the reference on the next step. */
    private final TreeMap<String, long[]> pending = new TreeMap<>();
    /**
     * Per item, per buyer/seller pair key, {units, value}; this is what drift turns into counted
     * volume, and it is never saved.
     */
    private final Map<String, Map<Long, long[]>> pendingPairs = new HashMap<>();
    /**
     * All-time {created by restock, destroyed} units per item, never reset by roll.
     */
    private final TreeMap<String, long[]> goods = new TreeMap<>();
    /**
     * Commodities whose bids the arbitrage guard turned off; replaced on each successful recheck.
     */
    private final TreeSet<String> driftBuyOff = new TreeSet<>();
    /**
     * House ids that received reserve funding, so sweep keeps visiting them after no commodity
     * uses them.
     */
    private final TreeSet<String> funded = new TreeSet<>();
    /**
     * Economy day the daily counters belong to.
     */
    private long day = NEVER;
    /**
     * Day of the last scheduled guard run; a drift between runs triggers an extra one.
     */
    private long guardDay = NEVER;
    /**
     * Day of the last step; a later day makes that step replace every resting order.
     */
    private long quotedDay = NEVER;
    /**
     * Persisted so generated order ids keep rising across reloads.
     */
    private long orderSequence;
    /**
     * Copied from the environment settings at each step; filled reads them between steps.
     */
    private long minTradeValue = HouseSettings.DEFAULTS.minTradeValue();
    private long accountDailyCap = HouseSettings.DEFAULTS.accountDailyCap();

    @Override
    public synchronized boolean isEmpty() {
        // houseDays, pendingPairs, driftBuyOff and the day markers are not checked here.
        return states.isEmpty() && accounts.isEmpty() && referenceCounted.isEmpty() && pending.isEmpty()
                && goods.isEmpty() && funded.isEmpty() && orderSequence == 0L;
    }

    @Override
    public synchronized void forEachLot(Consumer<Lot> visitor) {
        // Lot.of takes an int count, so large stock is split; 5,000,000,000 units yield two lots
        // of 2,147,483,647 and one of 705,032,706. Units in the resting ask are not visited.
        for (State s : states.values()) {
            for (Map.Entry<String, Long> e : s.stock.entrySet()) {
                long left = e.getValue();
                while (left > 0) {
                    int chunk = (int) Math.min(Integer.MAX_VALUE, left);
                    visitor.accept(Lot.of(e.getKey(), chunk));
                    left -= chunk;
                }
            }
        }
    }

    /**
     * First column of the all-time goods row: units created by restock.
     */
    public synchronized long created(String item) {
        long[] r = goods.get(item);
        return r == null ? 0 : r[0];
    }

    /**
     * Second column: units counted destroyed by deliver, returnStock or removal at sync.
     */
    public synchronized long destroyed(String item) {
        long[] r = goods.get(item);
        return r == null ? 0 : r[1];
    }

    public synchronized int size() {
        return states.size();
    }

    public synchronized long day() {
        return day;
    }

    /**
     * Returns a snapshot copy, so later rechecks do not change what the caller holds.
     */
    public synchronized Set<String> driftBuyOff() {
        return Set.copyOf(driftBuyOff);
    }

    /** Forgets the per-pair tallies awaiting the next drift; they are not persisted. */
    public synchronized void forgetPairTally() {
        pendingPairs.clear();
    }

    /**
     * Returns -1 for a null or untracked key.
     */
    public synchronized long referenceMillis(String key) {
        State s = key == null ? null : states.get(key);
        return s == null ? -1L : s.refMillis;
    }

    /** A read-only quote for one commodity. */
    public record Quote(String key, String house, long referenceMillis, long ask, long bid, boolean sells,
                        boolean buys, long stock, long askQuantity, long bidQuantity, long soldToday,
                        long boughtToday) {
    }

    /**
     * Book quantities are read live; ids whose orders are no longer in the book add nothing. The
     * quoted stock is idle stock plus the resting ask.
     */
    public synchronized Optional<Quote> quote(String key) {
        State s = key == null ? null : states.get(key);
        if (s == null) return Optional.empty();
        BookSection book = book();
        long askQty = 0;
        long bidQty = 0;
        if (book != null) {
            SellOrder ask = s.askOrder == null ? null : book.sell(s.askOrder);
            if (ask != null) askQty = ask.lot().count();
            for (UUID id : s.bids.values()) {
                BuyOrder bid = book.buy(id);
                if (bid != null) bidQty += bid.remaining();
            }
        }
        // When the house does not buy, the bid is reported as 0; the buys flag is also false when
        // the pressured bid falls below one unit.
        boolean buys = s.limits.buys() && !driftBuyOff.contains(key);
        return Optional.of(new Quote(s.key, s.house, s.refMillis, askPrice(s),
                buys ? bidPrice(s) : 0, s.limits.sells(), buys && bidPrice(s) >= 1L,
                s.stockTotal() + askQty, askQty, bidQty, s.sold, s.bought));
    }

    /**
     * Remaining individual allowance for one player on both sides of one commodity, derived from the
     * same account rows that enforce admission. Unknown players or commodities return zeroes.
     */
    public synchronized long[] remainingToday(UUID player, String key, long now) {
        // Read-only: it does not roll, so when the stored day is not today, yesterday's counters
        // are treated as zero. Example with supply 100, sold 40, accountBuy 20 and a row showing 5
        // bought: buy = min(20 - 5, 100 - 40) = 15.
        State s = key == null ? null : states.get(key);
        if (player == null || s == null) return new long[]{0L, 0L};
        long current = EconomySavedData.economyDay(now);
        long[] mine = day == current ? row(player, key, false) : null;
        long sold = day == current ? s.sold : 0L;
        long bought = day == current ? s.bought : 0L;
        long buy = Math.max(0L, Math.min(s.limits.accountBuy() - (mine == null ? 0L : mine[0]),
                s.limits.supply() - sold));
        long sell = Math.max(0L, Math.min(s.limits.accountSell() - (mine == null ? 0L : mine[1]),
                s.limits.demand() - bought));
        // Index 0 is what the player may still buy from the house and index 1 what they may sell
        // to it; a side the house does not trade reports 0.
        return new long[]{s.limits.sells() ? buy : 0L, s.limits.buys() ? sell : 0L};
    }

    /** One house's capital and today's flow. */
    public record HouseReport(String id, long capital, long balance, long escrowed, long paidToday,
                              long receivedToday, List<Volume> top) {
    }

    /** Units and value a commodity traded with its house today. */
    public record Volume(String key, long units, long value) {
    }

    /**
     * The money report: capital and today's flow per house, with the five busiest commodities.
     * Capital is {@link #capital} summed (balance plus live bid escrow). A declared house with no
     * trade and no balance still appears at zeros; funded houses stay listed.
     */
    public synchronized List<HouseReport> report(HouseRegistry houses) {
        // Union of funded houses, houses owning a commodity and declared houses, sorted by id.
        Set<String> ids = new TreeSet<>(funded);
        for (State s : states.values()) ids.add(s.house);
        if (houses != null) for (HouseDefinition h : houses.houses()) ids.add(h.id());
        List<HouseReport> out = new ArrayList<>();
        for (String id : ids) {
            long[] cap = capital(id);
            HouseDay d = houseDays.get(id);
            List<Volume> top = new ArrayList<>();
            for (State s : states.values()) {
                // Only commodities with trade value today count as volume; units are both sides
                // added together.
                if (s.house.equals(id) && s.value > 0) {
                    top.add(new Volume(s.key, s.sold + s.bought, s.value));
                }
            }
            // Highest value first, ties broken by key, then the first five are kept.
            top.sort(Comparator.comparingLong(Volume::value).reversed().thenComparing(Volume::key));
            // Capital is balance plus bid escrow, both taken from capital so funding and the
            // report agree.
            out.add(new HouseReport(id, cap[0] + cap[1], cap[0], cap[1], d == null ? 0L : d.paid,
                    d == null ? 0L : d.received, List.copyOf(top.subList(0, Math.min(5, top.size())))));
        }
        return out;
    }


    /** Units a player may still trade against a house order today. */
    @Override
    public synchronized int allowance(UUID houseOrder, AccountId counterparty,
                                       int wanted, long now) {
        // Only orders this section indexed, for a positive wanted count and a player counterparty,
        // get room; anything else yields 0.
        if (houseOrder == null) return 0;
        State s = byOrder.get(houseOrder);
        if (s == null || wanted <= 0 || !(counterparty instanceof PlayerAccountId pid)) return 0;
        // Rolls first so the caps are compared against today's counters, not yesterday's.
        roll(EconomySavedData.economyDay(now));
        long[] mine = row(pid.playerId(), s.key, false);
        // A player without a row cannot get one once the table is full, so filled could not record
        // the trade; they get nothing.
        if (mine == null && accountRows >= MAX_ACCOUNT_ROWS) return 0;
        long room;
        // The live ask rations purchases; every other indexed id is a bid and rations sales.
        // Example: accountSell 30 with 12 already sold and demand 100 with 95 bought gives room =
        // min(18, 5) = 5.
        if (houseOrder.equals(s.askOrder)) {
            room = Math.min(s.limits.accountBuy() - (mine == null ? 0 : mine[0]), s.limits.supply() - s.sold);
        } else {
            room = Math.min(s.limits.accountSell() - (mine == null ? 0 : mine[1]), s.limits.demand() - s.bought);
        }
        // Negative room, from caps lowered since the trades happened, clamps to zero.
        return (int) Math.max(0L, Math.min(wanted, room));
    }

    /**
     * {@inheritDoc} Turnover per house + per commodity; account rows for individual caps;
     * reference-drift tallies for player-to-player fills. Inventory and cash already happened in the
     * book - this is bookkeeping.
     */
    @Override
    public synchronized void filled(Fill fill, long now) {
        // Rolls before booking so a fill after midnight starts the new day's counters.
        if (fill == null || fill.quantity() < 1) return;
        roll(EconomySavedData.economyDay(now));
        State sellerSide = fill.sellOrder() == null ? null : byOrder.get(fill.sellOrder());
        State buyerSide = fill.buyOrder() == null ? null : byOrder.get(fill.buyOrder());
        // A player bought from a house ask: commodity turnover, ask pressure, the player's bought
        // column and the house's received total grow.
        if (sellerSide != null && fill.buyer() instanceof PlayerAccountId pid) {
            sellerSide.sold += fill.quantity();
            sellerSide.value = add(sellerSide.value, fill.base());
            sellerSide.askPressure = HousePricing.add(sellerSide.askPressure,
                    HousePricing.pressureFor(sellerSide.limits.elasticity(), fill.quantity(), sellerSide.limits.supply()));
            sellerSide.dirty = true;
            // The row may be null when the account table is full; the commodity totals still count
            // the fill.
            long[] mine = row(pid.playerId(), sellerSide.key, true);
            if (mine != null) mine[0] += fill.quantity();
            HouseDay d = houseDays.computeIfAbsent(sellerSide.house, s -> new HouseDay());
            // The house side uses what the seller receives, while paid on the bid side uses base.
            d.received = add(d.received, fill.sellerReceives());
            setDirty();
        } else if (buyerSide != null && fill.seller() instanceof PlayerAccountId pid) {
            buyerSide.bought += fill.quantity();
            buyerSide.value = add(buyerSide.value, fill.base());
            buyerSide.bidPressure = HousePricing.add(buyerSide.bidPressure,
                    HousePricing.pressureFor(buyerSide.limits.elasticity(), fill.quantity(), buyerSide.limits.demand()));
            buyerSide.dirty = true;
            long[] mine = row(pid.playerId(), buyerSide.key, true);
            if (mine != null) mine[1] += fill.quantity();
            HouseDay d = houseDays.computeIfAbsent(buyerSide.house, s -> new HouseDay());
            d.paid = add(d.paid, fill.base());
            setDirty();
        } else if (sellerSide == null && buyerSide == null && fill.seller() instanceof PlayerAccountId seller
                && fill.buyer() instanceof PlayerAccountId buyer
                && !seller.equals(buyer) && fill.payload() == 0 && fill.base() >= Math.max(1L, minTradeValue)) {
            // Only fills between two different players, with no payload and base at least max(1,
            // minTradeValue), reach here. Counted is capped by both players' remaining daily
            // reference room: base 1000 with rooms 250 and 600 counts 250.
            long counted = Math.min(fill.base(), Math.min(referenceRoom(seller.playerId()), referenceRoom(buyer.playerId())));
            // Nothing left to count, so the fill leaves no drift tally.
            if (counted <= 0) return;
            long[] item = pending.get(fill.item());
            if (item == null) {
                // Once the pending table is full, a new item is dropped entirely.
                if (pending.size() >= MAX_PENDING_ITEMS) return;
                item = new long[2];
                pending.put(fill.item(), item);
            }
            // Units shrink in proportion when value is cut, with at least one: 10 units, base
            // 1000, counted 250 gives 2.
            long units = counted == fill.base() ? fill.quantity()
                    : Math.max(1L, (long) ((double) fill.quantity() * counted / fill.base()));
            item[0] = add(item[0], units);
            item[1] = add(item[1], counted);
            Map<Long, long[]> pairs = pendingPairs.computeIfAbsent(fill.item(), ignored -> new HashMap<>());
            long key = ReferenceDrift.pairKey(seller.playerId(), buyer.playerId());
            long[] pair = pairs.get(key);
            // When the pair map is full, the new pair goes untracked, but the item tally above
            // still grows.
            if (pair == null && pairs.size() < MAX_PAIRS_PER_ITEM) {
                pair = new long[2];
                pairs.put(key, pair);
            }
            if (pair != null) {
                pair[0] = add(pair[0], units);
                pair[1] = add(pair[1], counted);
            }
            // Both players spend the same counted value from their daily reference room.
            referenceCounted.merge(seller.playerId(), counted, HouseSection::add);
            referenceCounted.merge(buyer.playerId(), counted, HouseSection::add);
            setDirty();
        }
    }

    /**
     * A player who is new once the table is full gets no room; otherwise the room is the daily cap
     * less what they already counted, never negative.
     */
    private long referenceRoom(UUID player) {
        Long used = referenceCounted.get(player);
        if (used == null && referenceCounted.size() >= MAX_REFERENCE_ACCOUNTS) return 0L;
        return Math.max(0L, accountDailyCap - (used == null ? 0L : used));
    }

    /** A delivery landed at the house account: stock what the house can actually carry. */
    public synchronized void deliver(SystemAccountId house, Lot lot) {
        // A lot is kept only when it is pristine, its item maps to a state and the receiving
        // account is that state's house; all else is counted destroyed.
        if (house == null || lot == null) return;
        State s = byItem.get(lot.item());
        long kept = 0;
        if (s != null && lot.pristine() && house.equals(SystemAccountId.house(s.house))) {
            // Space is the stock cap less idle plus resting units: cap 200, held 180 and a lot of
            // 50 keep 20 and destroy 30.
            long space = Math.max(0L, s.limits.stockCap() - held(s));
            kept = Math.min(space, lot.count());
            if (kept > 0) s.stock.merge(lot.item(), kept, HouseSection::add);
        }
        long destroyed = lot.count() - kept;
        if (destroyed > 0) goodsRow(lot.item())[1] += destroyed;
        setDirty();
    }

    /**
     * Hands units back to a house's stock. A lot that is not pristine or does not belong to this
     * house is counted as {@code destroyed} instead of re-entering as stock.
     */
    public synchronized void returnStock(String house, Lot lot) {
        // Unlike deliver, there is no stock cap check; a matching pristine lot is taken back
        // whole.
        if (house == null || lot == null) return;
        State s = byItem.get(lot.item());
        if (s != null && lot.pristine() && s.house.equals(house)) {
            s.stock.merge(lot.item(), (long) lot.count(), HouseSection::add);
        } else {
            goodsRow(lot.item())[1] += lot.count();
        }
        setDirty();
    }

    /** Takes up to {@code count} units of one item out of a commodity's stock; null if none. */
    public synchronized Lot takeStock(String key, String item, int count) {
        // Returns null for an unknown key, a null item, a count below one or no stock of that
        // item.
        State s = key == null ? null : states.get(key);
        if (s == null || item == null || count < 1) return null;
        long have = s.stock.getOrDefault(item, 0L);
        int take = (int) Math.min(count, have);
        if (take < 1) return null;
        // A drained item keeps a zero entry, so it stays in byItem and keeps getting a bid.
        s.stock.put(item, have - take);
        setDirty();
        return Lot.of(item, take);
    }

    /** A house inventory position with its live prices. */
    public record Position(String key, String house, String item, long stock, long held, long referenceMillis,
                           long bid, long bidAtReference, boolean buys, boolean sells, long supply,
                           long demandLeft) {
    }

    /** Commodities with stock entries, at their live prices. */
    public synchronized List<Position> positions() {
        // Each position reports the item with the most stock; states with no stock entries are
        // skipped.
        List<Position> out = new ArrayList<>(states.size());
        for (State s : states.values()) {
            if (s.stock.isEmpty()) continue;
            String best = null;
            long most = 0;
            for (Map.Entry<String, Long> e : s.stock.entrySet()) {
                if (e.getValue() > most) {
                    most = e.getValue();
                    best = e.getKey();
                }
            }
            // When every count is zero, the first item in key order is reported with stock 0.
            if (best == null) best = s.stock.firstKey();
            boolean buys = s.limits.buys() && !driftBuyOff.contains(s.key) && bidPrice(s) >= 1L;
            // bidAtReference is the plain spread bid without pressure, reported even when buy-off
            // or limits stop buying.
            out.add(new Position(s.key, s.house, best, most, held(s), s.refMillis,
                    buys ? bidPrice(s) : 0, HousePricing.bid(s.refMillis, s.limits.spreadBps()), buys,
                    s.limits.sells(), s.limits.supply(), Math.max(0L, s.limits.demand() - s.bought)));
        }
        return out;
    }

    /** The trade-time sink: route a popped lot to its house's stock (or destruction). */
    public SystemDelivery delivery() {
        // Handles any house account and sends the lot to deliver, so the cap and the destruction
        // count apply.
        return new SystemDelivery() {
            @Override public boolean handles(SystemAccountId account) {
                return account != null && account.isHouse();
            }
            @Override public void deliver(SystemAccountId house, Lot lot) {
                HouseSection.this.deliver(house, lot);
            }
        };
    }

    /** Total units under management: idle stock plus the resting ask it is offering. */
    private long held(State s) {
        // Idle stock plus the resting ask's units, read from the book; without a book only idle
        // stock counts.
        long h = s.stockTotal();
        BookSection book = book();
        SellOrder ask = book == null || s.askOrder == null ? null : book.sell(s.askOrder);
        return ask == null ? h : h + ask.lot().count();
    }

    /** Provenance witness + escrow return for this state's box and ask. */
    private GoodsOrigin origin(State state) {
        // Bound to one state: holds requires a pristine lot and enough units of that item in
        // stock, take removes them, restore merges them back, and each change marks the section
        // dirty.
        return new GoodsOrigin() {
            @Override public boolean holds(Lot lot) {
                return lot.pristine() && state.stock.getOrDefault(lot.item(), 0L) >= lot.count();
            }
            @Override public boolean take(Lot lot) {
                if (!holds(lot)) return false;
                state.stock.put(lot.item(), state.stock.get(lot.item()) - lot.count());
                HouseSection.this.setDirty();
                return true;
            }
            @Override public void restore(Lot lot) {
                state.stock.merge(lot.item(), (long) lot.count(), HouseSection::add);
                HouseSection.this.setDirty();
            }
        };
    }


    /**
     * Accepts every lot; give passes it to deliver against the house account, then returns false.
     */
    private GoodsReceiver receiver(String house) {
        SystemAccountId account = SystemAccountId.house(house);
        return new GoodsReceiver() {
            @Override public boolean canTake(Lot lot) {
                return true;
            }
            @Override public boolean give(Lot lot) {
                HouseSection.this.deliver(account, lot);
                return false;
            }
        };
    }


    /** One NPC step across all commodities. Once-per-day pieces key off {@code day}. */
    public synchronized void step(HouseEnv env, long today, long stepMillis) {
        // Nothing happens without an owner or an environment, while the economy is frozen, while
        // the market is closed or while commodities are unavailable.
        EconomyStore owner = owner();
        if (owner == null || env == null || EconomyHealth.frozen()) return;
        if (marketClosed()) return;
        if (!env.commodities().available()) return;
        roll(today);
        // Computed before quotedDay moves, so only the first step of a day forces every order to
        // be replaced.
        boolean newDay = quotedDay == NEVER || today > quotedDay;
        quotedDay = today;
        // Copied before anything else so filled uses the current thresholds between steps.
        minTradeValue = env.settings().minTradeValue();
        accountDailyCap = env.settings().accountDailyCap();
        // Sync runs before drift so drift sees removed commodities gone and new ones present.
        sync(env);
        boolean drifted = drift(env);
        // The guard runs once per day, and again on any step where drift moved a reference.
        if (guardDay == NEVER || today > guardDay) {
            guardDay = today;
            recheck(env);
        } else if (drifted) {
            recheck(env);
        }
        // Pressure decays and stock refills on every step, before funding and requoting read them.
        for (State s : states.values()) {
            s.askPressure = HousePricing.decay(s.askPressure, s.limits.recovery());
            s.bidPressure = HousePricing.decay(s.bidPressure, s.limits.recovery());
            restock(s, stepMillis);
        }
        // Funding runs before requote so bids are sized against the topped-up balance.
        fund(env);
        for (State s : states.values()) requote(env, s, newDay);
        // Sweep runs after requote, so escrow locked in fresh bids counts toward capital and is
        // not swept back.
        sweep(env);
        setDirty();
    }


    /** Re-quotes up to {@code max} changed states. */
    public synchronized int requoteDirty(HouseEnv env, int max) {
        // Does not roll, sync or drift; states are visited in key order, so a small max serves
        // early keys first and later ones stay dirty.
        if (owner() == null || env == null || EconomyHealth.frozen()) return 0;
        if (marketClosed()) return 0;
        int done = 0;
        for (State s : states.values()) {
            if (done >= max) break;
            if (!s.dirty) continue;
            requote(env, s, false);
            done++;
        }
        return done;
    }

    public synchronized boolean hasDirty() {
        for (State s : states.values()) if (s.dirty) return true;
        return false;
    }

    /**
     * Makes the states match the registry: creates, re-homes, reprices and refreshes limits, then
     * removes states whose commodity is gone.
     */
    private void sync(HouseEnv env) {
        CommodityRegistry registry = env.commodities();
        Set<String> present = new HashSet<>();
        for (CommodityDefinition c : registry.commodities()) {
            // Commodities the NPCs neither sell nor buy get no state.
            if (!c.npcSells() && !c.npcBuys()) continue;
            HouseDefinition house = env.houses().houseFor(c);
            State s = states.get(c.key());
            if (s == null) {
                // New commodities beyond the cap are skipped; existing states still update.
                if (states.size() >= MAX_COMMODITIES) continue;
                s = new State(c.key());
                s.house = house.id();
                s.dataReference = c.referencePrice();
                s.refMillis = Math.multiplyExact(c.referencePrice(), HousePricing.MILLI);
                s.dayOpen = s.refMillis;
                states.put(c.key(), s);
            }
            // A commodity moving to another house cancels its orders under the old house account
            // before switching.
            if (!s.house.equals(house.id())) {
                closeOrders(env, s);
                s.house = house.id();
            }
            // A changed data reference discards the drifted price and restarts the day's drift
            // bounds from the new one.
            if (s.dataReference != c.referencePrice()) {
                s.dataReference = c.referencePrice();
                s.refMillis = Math.multiplyExact(c.referencePrice(), HousePricing.MILLI);
                s.dayOpen = s.refMillis;
            }
            // Limits are taken fresh at every sync, so registry changes apply on the next step.
            s.limits = Limits.of(c, house, registry.npcSells(c), registry.npcBuys(c));
            List<String> items = registry.itemsOf(c.key());
            // putIfAbsent keeps existing counts; items dropped from the registry keep their stock
            // entry.
            for (int i = 0; i < items.size() && i < MAX_ITEMS; i++) s.stock.putIfAbsent(items.get(i), 0L);
            present.add(c.key());
        }
        // Iterates a copy because states are removed inside the loop.
        for (State s : new ArrayList<>(states.values())) {
            if (present.contains(s.key)) continue;
            closeOrders(env, s);
            for (Map.Entry<String, Long> e : s.stock.entrySet()) {
                // Leftover stock of a removed commodity is counted destroyed before the state is
                // dropped.
                if (e.getValue() > 0) goodsRow(e.getKey())[1] += e.getValue();
            }
            states.remove(s.key);
        }
        // Order ids and item routing are rebuilt after every add, rehome or removal.
        index();
    }

    /**
     * Returns true when any reference price moved, which triggers an extra guard run.
     */
    private boolean drift(HouseEnv env) {
        // An empty pending table also clears any stray pair tallies.
        if (pending.isEmpty()) {
            pendingPairs.clear();
            return false;
        }
        HouseSettings settings = env.settings();
        Map<State, long[]> byState = new LinkedHashMap<>();
        // Several items can belong to one commodity; their counted volumes are summed per state.
        for (String item : pending.keySet()) {
            CommodityDefinition c = env.commodities().forItem(item);
            State s = c == null ? null : states.get(c.key());
            if (s == null) continue;
            Map<Long, long[]> pairs = pendingPairs.get(item);
            // The counted amounts come from the pair tallies and settings.minPairs; pending
            // contributes only its item keys here.
            long[] countedItem = ReferenceDrift.counted(pairs == null ? List.<long[]>of() : pairs.values(),
                    settings.minPairs());
            long[] t = byState.computeIfAbsent(s, k -> new long[2]);
            t[0] = add(t[0], countedItem[0]);
            t[1] = add(t[1], countedItem[1]);
        }
        // Both tables are cleared even for items whose commodity is gone, so their tallies are
        // discarded.
        pending.clear();
        pendingPairs.clear();
        boolean changed = false;
        for (Map.Entry<State, long[]> e : byState.entrySet()) {
            State s = e.getKey();
            long[] t = e.getValue();
            // Bounds come from the data reference and the band settings, then are narrowed to the
            // day's allowance around dayOpen.
            ReferenceDrift.Bounds bounds = ReferenceDrift.bounds(s.dataReference,
                    settings.driftStepBps(), settings.bandMinBps(), settings.bandMaxBps())
                    .today(s.dayOpen, settings.driftDayBps());
            // Liquidity is derived from the data reference and both daily volumes.
            long next = ReferenceDrift.next(s.refMillis, t[0], t[1],
                    ReferenceDrift.liquidity(s.dataReference, s.limits.supply(), s.limits.demand()), bounds);
            if (next != s.refMillis) changed = true;
            s.refMillis = next;
        }
        return changed;
    }

    /**
     * Runs the arbitrage guard against the current reference prices and records which commodities
     * stop buying. A failing guard leaves the previous set in place.
     */
    private void recheck(HouseEnv env) {
        // Prices for commodities the section tracks use the drifted reference; others fall back to
        // the definition's reference scaled by MILLI.
        final Map<String, Long> refs = new HashMap<>();
        for (State s : states.values()) refs.put(s.key, s.refMillis);
        ArbitrageGuard.Quotes quotes = new ArbitrageGuard.Quotes() {
            @Override
            public long ask(CommodityDefinition c) {
                Long referenceMillis = refs.get(c.key());
                long reference = referenceMillis != null ? referenceMillis : c.referencePrice() * HousePricing.MILLI;
                return HousePricing.ask(reference, c.spreadBps());
            }

            @Override
            public long bid(CommodityDefinition c) {
                Long referenceMillis = refs.get(c.key());
                long reference = referenceMillis != null ? referenceMillis : c.referencePrice() * HousePricing.MILLI;
                return HousePricing.bid(reference, c.spreadBps());
            }
        };
        Set<String> off;
        // A guard that throws leaves the previous buy-off set in place.
        try {
            off = env.guard().buyOff(quotes);
        } catch (RuntimeException e) {
            return; // keep the previous buy-off set
        }
        // On success the set is replaced, keeping only keys the section tracks; a null result
        // clears it.
        driftBuyOff.clear();
        if (off != null) {
            for (String key : off) {
                if (states.containsKey(key)) driftBuyOff.add(key);
            }
        }
    }

    /**
     * New units always go to the first item in key order.
     */
    private static void restockInto(State state, long amount) {
        String first = state.stock.isEmpty() ? null : state.stock.firstKey();
        if (first != null && amount > 0) {
            state.stock.merge(first, amount, HouseSection::add);
        }
    }

    /**
     * Only selling commodities with supply and stock entries refill. Per step: supply ×
     * restockPerDay × stepMillis / one day, rounded up; supply 800, rate 1.0 and a 60,000 ms step
     * gives 0.56, so 1 unit.
     */
    private void restock(State state, long stepMillis) {
        if (!state.limits.sells() || state.limits.supply() <= 0 || state.stock.isEmpty()) return;
        double perStep = state.limits.supply() * state.limits.restockPerDay() * stepMillis / (double) DAY_MILLIS;
        long amount = (long) Math.ceil(perStep);
        // Restock fills only up to one day's supply of held units, although deliver accepts up to
        // the stock cap of twice that.
        long room = state.limits.supply() - held(state);
        amount = Math.min(amount, room);
        if (amount <= 0) return;
        restockInto(state, amount);
        // Restocked units are recorded as created under the same first item.
        goodsRow(state.stock.firstKey())[0] += amount;
    }

    /** {@code [balance, escrowed]} in one place so report and funding agree to the unit. */
    private long[] capital(String house) {
        // Escrow is the sum over live bids of every state owned by this house; without an owner
        // both are zero.
        EconomyStore owner = owner();
        if (owner == null) return new long[]{0, 0};
        long balance = owner.ledger().balance(SystemAccountId.house(house));
        long escrow = 0;
        BookSection book = owner.book();
        for (State s : states.values()) {
            if (!s.house.equals(house)) continue;
            for (UUID id : s.bids.values()) {
                BuyOrder open = book.buy(id);
                if (open != null) escrow = add(escrow, open.escrow());
            }
        }
        return new long[]{balance, escrow};
    }

    /** Tops up houses below working capital from the reserve, within the NPC budget. */
    private void fund(HouseEnv env) {
        // Shortfall is working capital less balance plus escrow; houses at or above it ask for
        // nothing.
        EconomyStore owner = owner();
        Map<AccountId, Long> shortfalls = new LinkedHashMap<>();
        for (String hk : housesInUse(env)) {
            HouseDefinition h = env.houses().get(hk);
            if (h == null) continue;
            long[] cap = capital(hk);
            long shortfall = h.workingCapital() - add(cap[0], cap[1]);
            if (shortfall > 0) shortfalls.put(SystemAccountId.house(hk), shortfall);
        }
        if (shortfalls.isEmpty()) return;
        var ledger = owner.ledger();
        long budgetLeft = ledger.budgetRemaining(BudgetKind.NPC);
        // The pool is the smaller of the remaining NPC budget and the reserve balance, split
        // across shortfalls by Reserve.shares.
        long pool = Math.min(budgetLeft, ledger.balance(SystemAccountId.RESERVE));
        Reserve.ProRata plan = Reserve.shares(shortfalls, pool);
        plan.shares().forEach((account, amount) -> {
            if (amount <= 0) return;
            // A house is remembered as funded only when its payment succeeds.
            if (owner.execute(LedgerPlan.pay(BudgetKind.NPC, account, amount, TransactionType.HOUSE_FUNDING)).ok()
                    && account instanceof SystemAccountId sid) {
                // The house id is the account value after its "house/" prefix.
                funded.add(sid.value().substring("house/".length()));
            }
        });
    }

    /** Sweep: balance above a house's working capital goes back to the reserve. Undeclared houses
     * with no balance and no escrow drop out of {@link #funded}. */
    private void sweep(HouseEnv env) {
        // Visits funded houses as well as those in use, so money left in a house no commodity uses
        // still returns.
        EconomyStore owner = owner();
        Set<String> known = new TreeSet<>(funded);
        known.addAll(housesInUse(env));
        for (String hk : known) {
            HouseDefinition h = env.houses().get(hk);
            long target = h == null ? 0 : h.workingCapital();
            long[] cap = capital(hk);
            // Only balance above target moves, never escrow: target 1000, balance 900 and escrow
            // 300 sweep min(900, 200) = 200. An undeclared house has target 0, so its whole
            // balance goes.
            long excess = Math.min(cap[0], add(cap[0], cap[1]) - target);
            if (excess > 0) {
                owner.execute(LedgerPlan.of(SystemAccountId.house(hk), SystemAccountId.RESERVE, excess,
                        TransactionType.HOUSE_SWEEP));
            }
            // An undeclared house holding nothing after the sweep is forgotten.
            if (h == null && cap[1] == 0 && owner.ledger().balance(SystemAccountId.house(hk)) == 0) {
                funded.remove(hk);
            }
        }
    }

    /**
     * Houses that own at least one tracked commodity, sorted.
     */
    private Set<String> housesInUse(HouseEnv env) {
        Set<String> in = new TreeSet<>();
        for (State s : states.values()) in.add(s.house);
        return in;
    }

    /**
     * Spread ask from the reference, raised by ask pressure.
     */
    private static long askPrice(State s) {
        return HousePricing.askWithPressure(HousePricing.ask(s.refMillis, s.limits.spreadBps()), s.askPressure);
    }

    /**
     * Spread bid from the reference, adjusted by bid pressure.
     */
    private static long bidPrice(State s) {
        return HousePricing.bidWithPressure(HousePricing.bid(s.refMillis, s.limits.spreadBps()), s.bidPressure);
    }

    /** The ration per order: daily volume / CHUNKS rounded up, between 1 and 2304 units. */
    private static long chunk(long daily) {
        // Example: daily 100 gives ceil(100 / 8) = 13; daily 0 is treated as 1, giving 1.
        return Math.max(1L, Math.min(BookSection.MAX_ORDER_QUANTITY, Math.ceilDiv(Math.max(1L, daily), (long) CHUNKS)));
    }

    /** Reconcile one state's resting orders with its current prices and limits. */
    private void requote(HouseEnv env, State s, boolean newHorizon) {
        // Cleared first, so the state leaves the dirty set even if it returns early.
        s.dirty = false;
        EconomyStore owner = owner();
        CommodityDefinition c = env.commodities().get(s.key);
        if (owner == null || c == null) return;
        BookSection book = owner.book();
        TradeEnv te = env.trade();
        SystemAccountId house = SystemAccountId.house(s.house);
        long now = owner.ledger().now();
        long askPrice = askPrice(s);

        // Ask: one resting sell for the richest item.
        SellOrder ask = s.askOrder == null ? null : book.sell(s.askOrder);
        // The offered item is the one with the most units, counting those already resting in the
        // ask.
        String offered = richest(s, ask);
        long want = 0;
        if (s.limits.sells() && offered != null) {
            // Available counts the resting ask's units only when it already offers this item.
            long available = s.stock.getOrDefault(offered, 0L)
                    + (ask != null && ask.item().equals(offered) ? ask.lot().count() : 0L);
            // Example: supply 80 gives chunk 10; with 6 available and 75 sold, want = min(10, 6,
            // 5) = 5.
            want = Math.min(Math.min(chunk(s.limits.supply()), available), s.limits.supply() - s.sold);
        }
        // The existing ask survives only if it is not a new day, offers the same item at today's
        // price with exactly the wanted count, and has not expired.
        boolean askOk = !newHorizon && ask != null && want > 0 && ask.item().equals(offered)
                && ask.unitPrice() == askPrice && ask.lot().count() == want && ask.expiresAt() > now;
        if (!askOk) {
            if (ask != null) book.cancel(te, ask.id(), house);
            forgetOrder(s.askOrder);
            s.askOrder = null;
            if (want > 0) {
                // The placed ask takes no more than stock holds at this point, after the old ask
                // was cancelled.
                long stocked = s.stock.getOrDefault(offered, 0L);
                int take = (int) Math.min(want, stocked);
                if (take > 0) {
                    // The id is indexed before placing, so a fill for it during placement resolves
                    // to this state.
                    UUID id = nextOrderId(book);
                    s.askOrder = id;
                    byOrder.put(id, s);
                    Placed placed = book.placeSell(te, house, Lot.of(offered, take), askPrice,
                            OrderSource.HOUSE, origin(s), id);
                    // A failed or fully consumed placement leaves no resting order to track;
                    // askOrder is cleared only if it still names this id.
                    if (!placed.ok() || placed.rested() <= 0) {
                        forgetOrder(id);
                        if (id.equals(s.askOrder)) s.askOrder = null;
                    }
                }
            }
        }

        // Bids: one per item, limited by the demand left and the house balance.
        boolean bids = s.limits.buys() && !driftBuyOff.contains(s.key);
        // A house that does not buy, or is under buy-off, quotes 0 and ends up cancelling its bids
        // below.
        long bidPrice = bids ? bidPrice(s) : 0;
        // Items with a bid but no stock entry are included so their bids get cancelled.
        List<String> covered = new ArrayList<>(s.stock.keySet());
        for (String existing : new ArrayList<>(s.bids.keySet())) {
            if (!covered.contains(existing)) covered.add(existing);
        }
        for (String item : covered) {
            UUID oldId = s.bids.get(item);
            BuyOrder old = oldId == null ? null : book.buy(oldId);
            // Counts the old bid's escrow as available, as if the old order were released.
            long balance = owner.ledger().balance(house) + (old == null ? 0L : old.escrow());
            long bidWant = 0;
            if (bids && bidPrice >= 1L && s.stock.containsKey(item)) {
                // Example: demand 80, bought 70, chunk 10, balance 500 and price 60 give min(10,
                // 10, 500 / 60 = 8) = 8.
                bidWant = Math.min(chunk(s.limits.demand()), s.limits.demand() - s.bought);
                bidWant = Math.min(bidWant, balance / bidPrice);
            }
            // The old bid survives only if it is not a new day, the price and remaining count
            // match exactly and it has not expired.
            boolean ok = !newHorizon && old != null && bidWant > 0 && old.unitPrice() == bidPrice
                    && old.remaining() == bidWant && old.expiresAt() > now;
            if (ok) continue;
            if (old != null) book.cancel(te, old.id(), house);
            forgetOrder(oldId);
            s.bids.remove(item);
            // Re-sized against the ledger balance after the cancel, so the new bid never escrows
            // more than the house now holds.
            bidWant = Math.min(bidWant, bidPrice >= 1L ? owner.ledger().balance(house) / bidPrice : 0L);
            if (bidWant <= 0) continue;
            UUID id = nextOrderId(book);
            s.bids.put(item, id);
            byOrder.put(id, s);
            // bidWant is at most chunk, itself at most MAX_ORDER_QUANTITY, so the int cast does
            // not overflow.
            Placed placed = book.placeBuy(te, house, item, (int) bidWant, bidPrice, OrderSource.HOUSE, false,
                    receiver(s.house), id);
            // As for the ask, an order that did not rest is dropped from the index and the bid
            // map.
            if (!placed.ok() || placed.rested() <= 0) {
                forgetOrder(id);
                if (id.equals(s.bids.get(item))) s.bids.remove(item);
            }
        }
        setDirty();
    }

    /** The richest item by current stock (resting ask included): the box's public face. */
    private static String richest(State s, SellOrder ask) {
        // Ties keep the earlier item in key order; when every count is zero it returns null and no
        // ask is placed.
        String best = null;
        long most = 0;
        for (Map.Entry<String, Long> e : s.stock.entrySet()) {
            long stock = e.getValue() + (ask != null && ask.item().equals(e.getKey()) ? ask.lot().count() : 0L);
            if (stock > most) {
                most = stock;
                best = e.getKey();
            }
        }
        return best;
    }

    /** Cancel everything a state has resting (commodity re-homed or removed). */
    private void closeOrders(HouseEnv env, State s) {
        // Only orders still in the book are cancelled, but every id is dropped from the index
        // regardless.
        BookSection book = book();
        SystemAccountId house = SystemAccountId.house(s.house);
        if (book != null && s.askOrder != null && book.sell(s.askOrder) != null) {
            book.cancel(env.trade(), s.askOrder, house);
        }
        forgetOrder(s.askOrder);
        s.askOrder = null;
        for (UUID id : s.bids.values()) {
            if (book != null && book.buy(id) != null) book.cancel(env.trade(), id, house);
            forgetOrder(id);
        }
        s.bids.clear();
    }

    /** Drops an order from the index so replaced orders do not pile up. */
    private void forgetOrder(UUID id) {
        if (id != null) byOrder.remove(id);
    }

    /**
     * Skips any id that is already live in the book or in the index.
     */
    private UUID nextOrderId(BookSection book) {
        UUID id;
        do {
            id = new UUID(ORDER_ID_HIGH, ++orderSequence);
        } while (book.sell(id) != null || book.buy(id) != null || byOrder.containsKey(id));
        return id;
    }

    /**
     * Only moves forward: an earlier day is ignored, so counters never reset twice for one day.
     */
    private boolean roll(long toDay) {
        if (day == NEVER || toDay > day) {
            day = toDay;
            for (State s : states.values()) {
                s.sold = 0;
                s.bought = 0;
                s.value = 0;
                // Starting the day's drift bounds here is why dayOpen is saved only when it
                // differs from refMillis.
                s.dayOpen = s.refMillis; // the new day's drift bounds start here
            }
            houseDays.clear();
            accounts.clear();
            accountRows = 0;
            referenceCounted.clear();
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Returns null when no row exists and either create is false or the table is full.
     */
    private long[] row(UUID player, String key, boolean create) {
        TreeMap<String, long[]> keyed = accounts.get(player);
        long[] row = keyed == null ? null : keyed.get(key);
        if (row == null && create && accountRows < MAX_ACCOUNT_ROWS) {
            row = new long[2];
            accounts.computeIfAbsent(player, ignored -> new TreeMap<>()).put(key, row);
            accountRows++;
        }
        return row;
    }

    /**
     * Creates a zeroed {created, destroyed} row on first use.
     */
    private long[] goodsRow(String item) {
        return goods.computeIfAbsent(item, k -> new long[2]);
    }

    /**
     * putIfAbsent over key order makes the first commodity listing an item own its deliveries.
     */
    private void index() {
        byOrder.clear();
        byItem.clear();
        for (State s : states.values()) {
            if (s.askOrder != null) byOrder.put(s.askOrder, s);
            for (UUID id : s.bids.values()) byOrder.put(id, s);
            for (String item : s.stock.keySet()) byItem.putIfAbsent(item, s);
        }
    }

    private BookSection book() {
        EconomyStore owner = owner();
        return owner == null ? null : owner.book();
    }

    /**
     * Saturating add for non-negative values: a sum that wraps negative, such as Long.MAX_VALUE +
     * 1, becomes Long.MAX_VALUE.
     */
    private static long add(long a, long b) {
        long s = a + b;
        return s < 0 ? Long.MAX_VALUE : s;
    }

    /**
     * Frees the player's rows from the row count so others can use the space.
     */
    public synchronized void forgetPlayer(UUID player) {
        if (player == null) return;
        TreeMap<String, long[]> rows = accounts.remove(player);
        if (rows != null) accountRows -= rows.size();
        if (referenceCounted.remove(player) != null || rows != null) setDirty();
    }

    /**
     * A day of NEVER is exported as 0; a player with no rows gets an empty list and 0 counted.
     */
    public synchronized JsonObject exportFor(UUID player) {
        JsonObject out = new JsonObject();
        out.addProperty("economy_day", day == NEVER ? 0L : day);
        JsonArray traded = new JsonArray();
        TreeMap<String, long[]> rows = player == null ? null : accounts.get(player);
        if (rows != null) rows.forEach((key, values) -> {
            JsonObject row = new JsonObject();
            row.addProperty("commodity", key);
            row.addProperty("bought_from_houses", values[0]);
            row.addProperty("sold_to_houses", values[1]);
            traded.add(row);
        });
        out.add("traded_with_houses_today", traded);
        Long counted = player == null ? null : referenceCounted.get(player);
        out.addProperty("counted_toward_reference_prices_today", counted == null ? 0L : counted);
        return out;
    }

    /**
     * One stock entry as saved.
     */
    private record Count(String item, long count) {
        static final Codec<Count> CODEC = RecordCodecBuilder.create((i) -> i.group(
                Codec.STRING.fieldOf("item").forGetter(Count::item),
                Codec.LONG.fieldOf("count").forGetter(Count::count)
        ).apply(i, Count::new));
    }

    /**
     * Order id saved as its string form; unparseable ones are dropped on load.
     */
    private record Bid(String item, String order) {
        static final Codec<Bid> CODEC = RecordCodecBuilder.create((i) -> i.group(
                Codec.STRING.fieldOf("item").forGetter(Bid::item),
                Codec.STRING.fieldOf("order").forGetter(Bid::order)
        ).apply(i, Bid::new));
    }

    /**
     * dayOpen is optional; when absent, load uses refMillis.
     */
    private record StateRow(String key, String house, long dataReference, long refMillis, List<Count> stock,
                            long sold, long bought, long value, long askPressure, long bidPressure,
                            Limits limits, Optional<String> askOrder, List<Bid> bids, boolean dirty,
                            Optional<Long> dayOpen) {
        static final Codec<StateRow> CODEC = RecordCodecBuilder.create((i) -> i.group(
                Codec.STRING.fieldOf("key").forGetter(StateRow::key),
                Codec.STRING.fieldOf("house").forGetter(StateRow::house),
                Codec.LONG.fieldOf("data_reference").forGetter(StateRow::dataReference),
                Codec.LONG.fieldOf("reference_millis").forGetter(StateRow::refMillis),
                Count.CODEC.listOf().optionalFieldOf("stock", List.of()).forGetter(StateRow::stock),
                Codec.LONG.optionalFieldOf("sold", 0L).forGetter(StateRow::sold),
                Codec.LONG.optionalFieldOf("bought", 0L).forGetter(StateRow::bought),
                Codec.LONG.optionalFieldOf("value", 0L).forGetter(StateRow::value),
                Codec.LONG.optionalFieldOf("ask_pressure", 0L).forGetter(StateRow::askPressure),
                Codec.LONG.optionalFieldOf("bid_pressure", 0L).forGetter(StateRow::bidPressure),
                Limits.CODEC.optionalFieldOf("limits", Limits.NONE).forGetter(StateRow::limits),
                Codec.STRING.optionalFieldOf("ask_order").forGetter(StateRow::askOrder),
                Bid.CODEC.listOf().optionalFieldOf("bids", List.of()).forGetter(StateRow::bids),
                Codec.BOOL.optionalFieldOf("dirty", false).forGetter(StateRow::dirty),
                Codec.LONG.optionalFieldOf("day_open").forGetter(StateRow::dayOpen)
        ).apply(i, StateRow::new));
    }

    /**
     * One house's flow for the saved day.
     */
    private record DayRow(String house, long paid, long received) {
        static final Codec<DayRow> CODEC = RecordCodecBuilder.create((i) -> i.group(
                Codec.STRING.fieldOf("house").forGetter(DayRow::house),
                Codec.LONG.optionalFieldOf("paid", 0L).forGetter(DayRow::paid),
                Codec.LONG.optionalFieldOf("received", 0L).forGetter(DayRow::received)
        ).apply(i, DayRow::new));
    }

    /**
     * One account row: bought and sold mirror columns 0 and 1.
     */
    private record AccountRow(String player, String key, long bought, long sold) {
        static final Codec<AccountRow> CODEC = RecordCodecBuilder.create((i) -> i.group(
                Codec.STRING.fieldOf("player").forGetter(AccountRow::player),
                Codec.STRING.fieldOf("key").forGetter(AccountRow::key),
                Codec.LONG.optionalFieldOf("bought", 0L).forGetter(AccountRow::bought),
                Codec.LONG.optionalFieldOf("sold", 0L).forGetter(AccountRow::sold)
        ).apply(i, AccountRow::new));
    }

    /**
     * Shared two-number row: for reference counts only a is used, for pending it is units and
     * value, for goods created and destroyed.
     */
    private record Tally(String id, long first, long second) {
        static final Codec<Tally> CODEC = RecordCodecBuilder.create((i) -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Tally::id),
                Codec.LONG.optionalFieldOf("a", 0L).forGetter(Tally::first),
                Codec.LONG.optionalFieldOf("b", 0L).forGetter(Tally::second)
        ).apply(i, Tally::new));
    }

    /**
     * Scalar state; the three day fields default to NEVER when missing.
     */
    private record Settings(long minTradeValue, long accountDailyCap, long orderSequence, long day,
                            long guardDay, long quotedDay) {
        static final Codec<Settings> CODEC = RecordCodecBuilder.create((i) -> i.group(
                Codec.LONG.optionalFieldOf("min_trade_value", HouseSettings.DEFAULTS.minTradeValue()).forGetter(Settings::minTradeValue),
                Codec.LONG.optionalFieldOf("account_daily_cap", HouseSettings.DEFAULTS.accountDailyCap()).forGetter(Settings::accountDailyCap),
                Codec.LONG.optionalFieldOf("order_sequence", 0L).forGetter(Settings::orderSequence),
                Codec.LONG.optionalFieldOf("day", NEVER).forGetter(Settings::day),
                Codec.LONG.optionalFieldOf("guard_day", NEVER).forGetter(Settings::guardDay),
                Codec.LONG.optionalFieldOf("quoted_day", NEVER).forGetter(Settings::quotedDay)
        ).apply(i, Settings::new));
    }

    /**
     * Every list is optional, so a save with missing sections still decodes to an empty section.
     */
    private static Codec<HouseSection> codec() {
        return RecordCodecBuilder.create((i) -> i.group(
                Settings.CODEC.optionalFieldOf("settings", new Settings(
                        HouseSettings.DEFAULTS.minTradeValue(), HouseSettings.DEFAULTS.accountDailyCap(),
                        0L, NEVER, NEVER, NEVER)).forGetter(HouseSection::settingsRow),
                StateRow.CODEC.listOf().optionalFieldOf("commodities", List.of()).forGetter(HouseSection::stateRows),
                DayRow.CODEC.listOf().optionalFieldOf("houses_today", List.of()).forGetter(HouseSection::dayRows),
                AccountRow.CODEC.listOf().optionalFieldOf("accounts_today", List.of()).forGetter(HouseSection::accountRows),
                Tally.CODEC.listOf().optionalFieldOf("reference_counted_today", List.of()).forGetter(HouseSection::referenceRows),
                Tally.CODEC.listOf().optionalFieldOf("reference_pending", List.of()).forGetter(HouseSection::pendingRows),
                Tally.CODEC.listOf().optionalFieldOf("goods_all_time", List.of()).forGetter(HouseSection::goodsRows),
                Codec.STRING.listOf().optionalFieldOf("drift_buy_off", List.of()).forGetter(s -> List.copyOf(s.driftBuyOff)),
                Codec.STRING.listOf().optionalFieldOf("funded", List.of()).forGetter(s -> List.copyOf(s.funded))
        ).apply(i, (settings, states, houseRows, accountRows, referenceRows, pendingRows, goodsRows,
                    driftBuyOff, fundedRows) -> fromRows(settings, states, houseRows, accountRows, referenceRows,
                pendingRows, goodsRows, driftBuyOff, fundedRows)));
    }

    /**
     * Synchronized like the other row getters so a save sees one consistent state.
     */
    private synchronized Settings settingsRow() {
        return new Settings(minTradeValue, accountDailyCap, orderSequence, day, guardDay, quotedDay);
    }

    /**
     * Stock and bids are flattened to lists in map key order.
     */
    private synchronized List<StateRow> stateRows() {
        List<StateRow> out = new ArrayList<>(states.size());
        for (State s : states.values()) {
            List<Count> stock = new ArrayList<>();
            s.stock.forEach((item, count) -> stock.add(new Count(item, count)));
            List<Bid> bids = new ArrayList<>();
            s.bids.forEach((item, id) -> bids.add(new Bid(item, id.toString())));
            // dayOpen is written only when it differs from refMillis.
            out.add(new StateRow(s.key, s.house, s.dataReference, s.refMillis, stock, s.sold, s.bought, s.value,
                    s.askPressure, s.bidPressure, s.limits,
                    Optional.ofNullable(s.askOrder).map(UUID::toString), bids, s.dirty,
                    s.dayOpen == s.refMillis ? Optional.empty() : Optional.of(s.dayOpen)));
        }
        return out;
    }

    private synchronized List<DayRow> dayRows() {
        List<DayRow> out = new ArrayList<>();
        houseDays.forEach((house, d) -> out.add(new DayRow(house, d.paid, d.received)));
        return out;
    }

    private synchronized List<AccountRow> accountRows() {
        List<AccountRow> out = new ArrayList<>();
        accounts.forEach((player, keyed) -> keyed.forEach((key, values) ->
                out.add(new AccountRow(player.toString(), key, values[0], values[1]))));
        return out;
    }

    private synchronized List<Tally> referenceRows() {
        List<Tally> out = new ArrayList<>();
        // The second Tally column is unused for reference counts.
        referenceCounted.forEach((player, value) -> out.add(new Tally(player.toString(), value, 0L)));
        return out;
    }

    private synchronized List<Tally> pendingRows() {
        List<Tally> out = new ArrayList<>();
        pending.forEach((item, v) -> out.add(new Tally(item, v[0], v[1])));
        return out;
    }

    private synchronized List<Tally> goodsRows() {
        List<Tally> out = new ArrayList<>();
        goods.forEach((item, v) -> out.add(new Tally(item, v[0], v[1])));
        return out;
    }

    /**
     * Values are clamped, malformed rows skipped, and the caps used at run time are enforced
     * again.
     */
    private static HouseSection fromRows(Settings settings, List<StateRow> stateRows,
                                         List<DayRow> houseRows, List<AccountRow> accountRows,
                                         List<Tally> referenceRows, List<Tally> pendingRows,
                                         List<Tally> goodsRows, List<String> driftBuyOffRows,
                                         List<String> fundedRows) {
        HouseSection s = new HouseSection();
        s.minTradeValue = Math.max(0L, settings.minTradeValue());
        s.accountDailyCap = Math.max(0L, settings.accountDailyCap());
        s.orderSequence = Math.max(0L, settings.orderSequence());
        s.day = settings.day();
        s.guardDay = settings.guardDay();
        s.quotedDay = settings.quotedDay();
        for (StateRow r : stateRows) {
            // Rows with invalid keys or houses, or a repeated key, are skipped; the first row of a
            // key wins.
            if (r.key() == null || !CommodityDefinition.validKey(r.key())) continue;
            if (!CommodityDefinition.validHouse(r.house()) || s.states.containsKey(r.key())) continue;
            // Loading stops at the commodity cap.
            if (s.states.size() >= MAX_COMMODITIES) break;
            State state = new State(r.key());
            state.house = r.house();
            // References are kept at least 1.
            state.dataReference = Math.max(1L, r.dataReference());
            state.refMillis = Math.max(1L, r.refMillis());
            for (Count c : r.stock()) {
                // Blank items are skipped and stock counts are clamped at zero.
                if (c.item() != null && !c.item().isBlank() && state.stock.size() < MAX_ITEMS) {
                    state.stock.put(c.item(), Math.max(0L, c.count()));
                }
            }
            state.sold = Math.max(0L, r.sold());
            state.bought = Math.max(0L, r.bought());
            state.value = Math.max(0L, r.value());
            // Pressure is clamped to zero through HousePricing.MAX_PRESSURE.
            state.askPressure = Math.max(0L, Math.min(HousePricing.MAX_PRESSURE, r.askPressure()));
            state.bidPressure = Math.max(0L, Math.min(HousePricing.MAX_PRESSURE, r.bidPressure()));
            // Limits are used as stored until the next sync refreshes them.
            state.limits = r.limits();
            state.dirty = r.dirty();
            // A missing or non-positive dayOpen falls back to the loaded reference.
            state.dayOpen = r.dayOpen().filter(o -> o >= 1L).orElse(state.refMillis);
            state.askOrder = r.askOrder().map(HouseSection::uuid).orElse(null);
            for (Bid b : r.bids()) {
                UUID id = uuid(b.order());
                // Bids with unparseable order ids are dropped.
                if (id != null && b.item() != null) state.bids.put(b.item(), id);
            }
            s.states.put(r.key(), state);
        }
        for (DayRow r : houseRows) {
            if (r.house() == null) continue;
            HouseDay d = new HouseDay();
            d.paid = Math.max(0L, r.paid());
            d.received = Math.max(0L, r.received());
            s.houseDays.put(r.house(), d);
        }
        for (AccountRow r : accountRows) {
            UUID player = uuid(r.player());
            // Goes through row so accountRows stays in step and the cap holds.
            if (player == null || r.key() == null || s.accountRows >= MAX_ACCOUNT_ROWS) continue;
            long[] row = s.row(player, r.key(), true);
            if (row == null) continue;
            row[0] = Math.max(0L, r.bought());
            row[1] = Math.max(0L, r.sold());
        }
        for (Tally r : referenceRows) {
            UUID player = uuid(r.id());
            // Players past the cap are not loaded.
            if (player != null && s.referenceCounted.size() < MAX_REFERENCE_ACCOUNTS) {
                s.referenceCounted.put(player, Math.max(0L, r.first()));
            }
        }
        for (Tally r : pendingRows) {
            // Items past the cap are skipped.
            if (r.id() == null || s.pending.size() >= MAX_PENDING_ITEMS) continue;
            s.pending.put(r.id(), new long[]{Math.max(0L, r.first()), Math.max(0L, r.second())});
        }
        for (Tally r : goodsRows) {
            if (r.id() != null) s.goods.put(r.id(), new long[]{Math.max(0L, r.first()), Math.max(0L, r.second())});
        }
        // Buy-off keys are not checked against the loaded states; the next recheck filters them.
        for (String id : driftBuyOffRows) {
            if (id != null) s.driftBuyOff.add(id);
        }
        for (String id : fundedRows) {
            // Only ids passing the house check stay funded.
            if (CommodityDefinition.validHouse(id)) s.funded.add(id);
        }
        // Order and item indexes are derived, never saved, so they are rebuilt here.
        s.index();
        return s;
    }


    /**
     * Null or malformed text yields null instead of throwing.
     */
    private static UUID uuid(String id) {
        try {
            return id == null ? null : UUID.fromString(id);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
