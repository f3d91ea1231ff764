/*
 * Turns read-only view records into Gson objects for the website pages, and builds the small
 * result objects returned after an action. The records are plain carriers filled in by callers;
 * each public static method reads one record and builds a nested JsonObject from it, cutting lists
 * to the MAX_ constants so a payload stays bounded. goods() is the shared item renderer: most row
 * serializers start from its object and add their own keys, so item fields sit at the top level of
 * each row. levels() groups a best-first list of orders into price levels, which book(ItemBook)
 * then renders. actionResult() merges a balance object with an action's detail object; the class
 * holds no state beyond its constants.
 */
package za.co.weldedor.neroeconomy.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Model -> JSON for the website views and action results.
 */
public final class LinkViews {
    /**
     * Row cap for sell, buy, shop and rule rows, holdings and bonds in each book, offers in each
     * box, jobs and auctions; rows past 50 are dropped without notice, and the counts carried in
     * Summary are not cut by it.
     */
    public static final int MAX_ROWS = 50;
    /**
     * Cap on vault stacks sent by vault(); used and cap still report the full figures, so a page
     * can know rows were left out.
     */
    public static final int MAX_VAULT_ROWS = 128;
    /**
     * Cap on stocks sent by stocks(); the bond offers in the same view are not cut.
     */
    public static final int MAX_STOCKS = 64;
    /**
     * Number of trailing points tail() keeps from recentCents for each stock's "history" array.
     */
    public static final int RECENT_POINTS = 24;
    /**
     * Number of trailing points tail() keeps from dailyCents for each stock's "daily" array.
     */
    public static final int DAILY_POINTS = 30;
    /**
     * Cap on goods lines sent for one offer, applied separately from the MAX_ROWS cap on offers.
     */
    public static final int MAX_OFFER_LINES = 9;
    /**
     * Text key looked up once per offers() call; every offer row carries that same text in its
     * "from" or "to" field rather than a player name.
     */
    public static final String A_PLAYER = "link.neroeconomy.a_player";
    /**
     * Used three ways: levels() stops once it has this many levels, levelRows() trims to it, and
     * book(ItemBook) reports it as "depth".
     */
    public static final int BOOK_DEPTH = 10;
    /**
     * Text key whose text goods() appends to the display name of modified goods.
     */
    public static final String MODIFIED_SUFFIX = "link.neroeconomy.modified_suffix";
    /**
     * Parameter name that gainRefusal() tells the client to send, with payable as its value, to
     * accept the reduced gain.
     */
    public static final String ACCEPT_GAIN_PARAM = "acceptedGain";
    private LinkViews() {}
    /**
     * One item line: goods() emits it as item, displayName, qty and modified, adding the suffix
     * text when modified is set.
     */
    public record Goods(String item, String displayName, long qty, boolean modified) {}
    /**
     * leftToday() is derived and clamped at zero: limit 1000 with 300 spent gives 700, and limit
     * 1000 with 1200 spent gives 0, not -200.
     */
    public record Remote(boolean enabled, long spentToday, long dailyLimit) {
        public long leftToday() { return Math.max(0L, dailyLimit - spentToday); }
    }
    /**
     * Holds only raw counts and totals; summary() derives vault fullness and the portfolio
     * difference from them.
     */
    public record Summary(String currency, long balance, long waitingCredits, int vaultStacks, int vaultCap,
            int sellOrders, int buyOrders, int rules, int rulesMax, int offersIn, int offersOut,
            long portfolioValue, long portfolioCost, int bonds, Remote remote,
            boolean marketOpen, boolean frozen, long asOf) {}
    /**
     * Sell, buy and shop rows each flatten their Goods into the same JSON object as their own ids
     * and prices.
     */
    public record SellOrderRow(String orderId, Goods goods, long unitPrice, long expiresIn) {}
    public record BuyOrderRow(String orderId, Goods goods, long unitPrice, long escrow, long expiresIn) {}
    public record ShopRow(String listingId, Goods goods, long unitPrice) {}
    /**
     * Serialized by ruleJson(), which both orders() and ruleSet() use, so a rule has one shape
     * everywhere.
     */
    public record RuleRow(String ruleId, String side, boolean tag, String target, String displayName,
            long limitPrice, int perDay, int filledToday, long total, long done, long budget,
            boolean paused, boolean vault, String status, String statusText) {}
    /**
     * ruleValueToday and ruleValueCap are passed through unchanged; no check between them happens
     * here.
     */
    public record Orders(List<SellOrderRow> sell, List<BuyOrderRow> buy, List<ShopRow> shops,
            List<RuleRow> rules, int rulesMax, long ruleValueToday, long ruleValueCap, boolean rulesPausedAll, long asOf) {}
    /**
     * index is the stack's own slot number, sent as is, so it stays correct after rows are
     * trimmed.
     */
    public record VaultRow(int index, Goods goods, int payload) {}
    public record VaultView(List<VaultRow> stacks, int used, int cap, boolean inGame, boolean liveActions, long asOf) {
        /**
         * Shorter constructor that sets both inGame and liveActions to false.
         */
        public VaultView(List<VaultRow> stacks, int used, int cap, long asOf) { this(stacks, used, cap, false, false, asOf); }
    }
    /**
     * Prices are in cents and dayChangeBps and dividendBps are in basis points; the two lists feed
     * tail().
     */
    public record Stock(String id, String name, boolean index, String type, String sector,
            long priceCents, long askCents, long bidCents, int dayChangeBps, String status, String risk,
            int dividendBps, List<Long> recentCents, List<Long> dailyCents) {
        /**
         * Tradeable is derived, not stored: it is true only when status has no characters, and a
         * null status would throw here.
         */
        public boolean tradeable() { return status.isEmpty(); }
    }
    /**
     * One bond term offered for purchase; stocks() sends every offer in the list.
     */
    public record BondOffer(String term, String name, int days, int rateBps) {}
    public record Stocks(boolean exchangeOpen, List<Stock> stocks, List<BondOffer> bonds,
            int feeBps, long holdMinutes, long asOf) {}
    /**
     * A position in a book; difference is passed in, not worked out from cost and value here.
     */
    public record Holding(String stockId, String name, long units, long cost, long value,
            long difference, long sellableUnits, long sellableIn, String status) {}
    public record BondRow(String bondId, String term, String name, int days, long principal,
            long interest, long maturesIn, boolean matured) {}
    /**
     * Serves both real and practice books; book(Book, boolean) emits playBalance and canReset only
     * for practice, and the dividend fields only for real.
     */
    public record Book(List<Holding> holdings, List<BondRow> bonds, long cost, long value,
            long difference, long bondPrincipal, long bondInterest, long invested,
            long portfolioLimit, long positionLimit, int bondLimit, long lastDividend,
            int dividendPercent, boolean dividendScaled, long playBalance, boolean canReset) {}
    /**
     * Rendered with the real book's fields at the top level and the practice book nested under
     * "practice".
     */
    public record Portfolio(Book real, Book practice, long asOf) {}
    /**
     * ask may be null, and offerRows() then leaves the "ask" key out.
     */
    public record OfferRow(String offerId, List<Goods> goods, long credits, Goods ask,
            long askCredits, long expiresIn) {}
    public record Offers(List<OfferRow> inbox, List<OfferRow> outbox, boolean muted,
            int maxOffers, long asOf) {}
    /**
     * targetName is sent as displayName directly, without the LinkPayloads lookup that goods()
     * uses.
     */
    public record JobRow(String jobId, String type, String target, String targetName, long qty,
            long payout, long expiresIn, String state, boolean mine, boolean claimedByMe, boolean house) {}
    public record Jobs(String view, List<JobRow> jobs, int mineOpen, int maxJobs, long asOf) {}
    /**
     * Auction rows also flatten their Goods into the row object.
     */
    public record AuctionRow(String auctionId, Goods goods, long highestBid, long nextBid,
            long endsIn, boolean mine, boolean leading, boolean house, boolean interplanetary) {}
    public record Auctions(String view, List<AuctionRow> auctions, long asOf) {}
    /**
     * Input to levels(); entries with price or qty below 1 are skipped there.
     */
    public record BookOrder(long unitPrice, long qty) {}
    /**
     * One aggregated price: total qty of the orders at that price and how many orders they were.
     */
    public record Level(long unitPrice, long qty, int orders) {}
    /**
     * bids and asks are expected as best-first levels, since book(ItemBook) takes element 0 as the
     * best price.
     */
    public record ItemBook(String item, String displayName, List<Level> bids, List<Level> asks, long asOf) {}

    /**
     * Builds the balance header object; actionResult() can later copy it as the base of an action
     * reply.
     */
    public static JsonObject summary(Summary s) {
        JsonObject out = new JsonObject();
        out.addProperty("amount", s.balance());
        /* The balance is sent under both "amount" and "balance". */
        out.addProperty("balance", s.balance());
        out.addProperty("symbol", LinkPayloads.CURRENCY_SYMBOL);
        out.addProperty("currency", s.currency());
        out.addProperty("waitingCredits", s.waitingCredits());
        JsonObject vault = new JsonObject();
        vault.addProperty("stacks", s.vaultStacks()); vault.addProperty("cap", s.vaultCap());
        // Full is stacks >= cap, so a cap of 0 reports full even with no stacks.
        vault.addProperty("full", s.vaultStacks() >= s.vaultCap()); out.add("vault", vault);
        JsonObject orders = new JsonObject();
        orders.addProperty("sell", s.sellOrders()); orders.addProperty("buy", s.buyOrders()); out.add("orders", orders);
        JsonObject rules = new JsonObject();
        rules.addProperty("count", s.rules()); rules.addProperty("max", s.rulesMax()); out.add("rules", rules);
        JsonObject offers = new JsonObject();
        offers.addProperty("incoming", s.offersIn()); offers.addProperty("outgoing", s.offersOut()); out.add("offers", offers);
        JsonObject portfolio = new JsonObject();
        portfolio.addProperty("value", s.portfolioValue()); portfolio.addProperty("cost", s.portfolioCost());
        // Difference is worked out here: value 1500 and cost 1200 give 300, and a loss gives a
        // negative number.
        portfolio.addProperty("difference", s.portfolioValue() - s.portfolioCost()); portfolio.addProperty("bonds", s.bonds());
        out.add("portfolio", portfolio);
        // Uses remote() so this block has the same shape as the one actionResult() attaches.
        out.add("remote", remote(s.remote()));
        out.addProperty("marketOpen", s.marketOpen());
        out.addProperty("frozen", s.frozen());
        out.addProperty("asOf", s.asOf());
        return out;
    }

    /**
     * Emits the record's fields plus leftToday, which comes from the clamped record method.
     */
    public static JsonObject remote(Remote remote) {
        JsonObject out = new JsonObject();
        out.addProperty("enabled", remote.enabled()); out.addProperty("spentToday", remote.spentToday());
        out.addProperty("dailyLimit", remote.dailyLimit()); out.addProperty("leftToday", remote.leftToday());
        return out;
    }

    /**
     * Each of the four lists is cut to MAX_ROWS on its own, so up to 200 rows can be sent in all.
     */
    public static JsonObject orders(Orders o) {
        JsonArray sell = new JsonArray();
        // The row starts from goods(), so item, displayName, qty and modified sit beside orderId;
        // a row key with the same name would overwrite a goods key.
        o.sell().stream().limit(MAX_ROWS).forEach(row -> { JsonObject line = goods(row.goods()); line.addProperty("orderId", row.orderId());
            line.addProperty("unitPrice", row.unitPrice()); line.addProperty("expiresIn", row.expiresIn()); sell.add(line); });

        JsonArray buy = new JsonArray();
        // Buy rows add escrow, the amount held against the order, which sell rows lack.
        o.buy().stream().limit(MAX_ROWS).forEach(row -> { JsonObject line = goods(row.goods()); line.addProperty("orderId", row.orderId());
            line.addProperty("unitPrice", row.unitPrice()); line.addProperty("escrow", row.escrow());
            line.addProperty("expiresIn", row.expiresIn()); buy.add(line); });

        JsonArray shops = new JsonArray();
        o.shops().stream().limit(MAX_ROWS).forEach(row -> { JsonObject line = goods(row.goods()); line.addProperty("listingId", row.listingId());
            line.addProperty("unitPrice", row.unitPrice()); shops.add(line); });

        JsonArray rules = new JsonArray();
        // Rules reuse ruleJson() rather than building their row inline.
        o.rules().stream().limit(MAX_ROWS).forEach(rule -> rules.add(ruleJson(rule)));

        JsonObject out = new JsonObject();
        out.add("sell", sell); out.add("buy", buy); out.add("shops", shops); out.add("rules", rules);
        out.addProperty("rulesMax", o.rulesMax());
        out.addProperty("ruleValueToday", o.ruleValueToday());
        out.addProperty("ruleValueCap", o.ruleValueCap());
        out.addProperty("rulesPausedAll", o.rulesPausedAll());
        out.addProperty("asOf", o.asOf());
        return out;
    }

    /**
     * Copies every RuleRow field under its own name; status and statusText are sent as given.
     */
    public static JsonObject ruleJson(RuleRow rule) {
        JsonObject line = new JsonObject();
        line.addProperty("ruleId", rule.ruleId()); line.addProperty("side", rule.side());
        line.addProperty("target", rule.target()); line.addProperty("tag", rule.tag());
        line.addProperty("displayName", rule.displayName()); line.addProperty("limitPrice", rule.limitPrice());
        line.addProperty("perDay", rule.perDay()); line.addProperty("filledToday", rule.filledToday());
        line.addProperty("total", rule.total()); line.addProperty("done", rule.done());
        line.addProperty("budget", rule.budget()); line.addProperty("paused", rule.paused());
        line.addProperty("vault", rule.vault());
        line.addProperty("status", rule.status()); line.addProperty("statusText", rule.statusText()); return line;
    }

    /**
     * Only the first {@link #MAX_VAULT_ROWS} stacks are sent.
     */
    public static JsonObject vault(VaultView v) {
        JsonArray stacks = new JsonArray();
        // Rows are cut to MAX_VAULT_ROWS, and each keeps its own index and payload beside the
        // goods keys.
        v.stacks().stream().limit(MAX_VAULT_ROWS).forEach(row -> { JsonObject line = goods(row.goods()); line.addProperty("index", row.index());
            line.addProperty("payload", row.payload()); stacks.add(line); });
        JsonObject out = new JsonObject();
        out.add("stacks", stacks); out.addProperty("used", v.used()); out.addProperty("cap", v.cap());
        // Fullness comes from used and cap, not from how many rows were sent after trimming.
        out.addProperty("full", v.used() >= v.cap());
        out.addProperty("inGame", v.inGame());
        out.addProperty("liveActions", v.liveActions());
        out.addProperty("asOf", v.asOf());
        return out;
    }

    /**
     * Builds the exchange view: stocks cut to MAX_STOCKS with their price series trimmed, then
     * every bond offer.
     */
    public static JsonObject stocks(Stocks s) {
        JsonArray stocks = new JsonArray();
        s.stocks().stream().limit(MAX_STOCKS).forEach(stock -> {
            JsonObject line = new JsonObject();
            line.addProperty("id", stock.id()); line.addProperty("displayName", stock.name());
            line.addProperty("index", stock.index()); line.addProperty("type", stock.type());
            line.addProperty("sector", stock.sector()); line.addProperty("priceCents", stock.priceCents());
            line.addProperty("askCents", stock.askCents()); line.addProperty("bidCents", stock.bidCents());
            // tradeable comes from Stock.tradeable(), so it is false whenever status is non-empty.
            line.addProperty("dayChangeBps", stock.dayChangeBps()); line.addProperty("tradeable", stock.tradeable());
            line.addProperty("status", stock.status()); line.addProperty("risk", stock.risk());
            // Both series go through tail(), which keeps only the last RECENT_POINTS and
            // DAILY_POINTS values.
            line.addProperty("dividendBps", stock.dividendBps()); line.add("history", tail(stock.recentCents(), RECENT_POINTS));
            line.add("daily", tail(stock.dailyCents(), DAILY_POINTS)); stocks.add(line);
        });
        JsonArray bonds = new JsonArray();
        // A plain loop with no limit, so every bond offer in the list is sent.
        for (BondOffer bond : s.bonds()) {
            JsonObject line = new JsonObject(); line.addProperty("term", bond.term());
            line.addProperty("displayName", bond.name()); line.addProperty("days", bond.days());
            line.addProperty("rateBps", bond.rateBps()); bonds.add(line);
        }
        JsonObject out = new JsonObject();
        out.addProperty("exchangeOpen", s.exchangeOpen()); out.add("stocks", stocks); out.add("bonds", bonds);
        out.addProperty("feeBps", s.feeBps()); out.addProperty("holdMinutes", s.holdMinutes());
        out.addProperty("asOf", s.asOf());
        return out;
    }

    /**
     * Returns the last points values in their original order: 40 values with points 24 start at 16
     * and copy 16 to 39; 10 values copy all; null gives an empty array.
     */
    static JsonArray tail(List<Long> values, int points) {
        JsonArray out = new JsonArray(); if (values == null) return out;
        // Math.max keeps the start at 0 when the list is shorter than points; with points 0 or
        // below the start is at or past the end and nothing is copied.
        for (int index = Math.max(0, values.size() - points); index < values.size(); index++) out.add(values.get(index));
        return out;
    }

    /**
     * The real book becomes the top-level object and the practice book is nested inside it, with
     * one asOf for both.
     */
    public static JsonObject portfolio(Portfolio p) {
        JsonObject out = book(p.real(), false);
        out.add("practice", book(p.practice(), true));
        out.addProperty("asOf", p.asOf());
        return out;
    }

    /**
     * Builds one book; the practice flag chooses which mode-only fields are added and which record
     * fields are ignored.
     */
    private static JsonObject book(Book b, boolean practice) {
        JsonArray holdings = new JsonArray();
        // Holdings and bonds are each cut to MAX_ROWS, while the totals below cover the whole
        // book.
        b.holdings().stream().limit(MAX_ROWS).forEach(holding -> {
            JsonObject line = new JsonObject(); line.addProperty("stockId", holding.stockId());
            line.addProperty("displayName", holding.name()); line.addProperty("units", holding.units());
            line.addProperty("cost", holding.cost()); line.addProperty("value", holding.value());
            line.addProperty("difference", holding.difference()); line.addProperty("sellableUnits", holding.sellableUnits());
            line.addProperty("sellableIn", holding.sellableIn()); line.addProperty("status", holding.status());
            holdings.add(line);
        });
        JsonArray bonds = new JsonArray();
        b.bonds().stream().limit(MAX_ROWS).forEach(bond -> {
            JsonObject line = new JsonObject(); line.addProperty("bondId", bond.bondId()); line.addProperty("term", bond.term());
            line.addProperty("displayName", bond.name()); line.addProperty("days", bond.days()); line.addProperty("principal", bond.principal());
            line.addProperty("interest", bond.interest()); line.addProperty("maturesIn", bond.maturesIn());
            line.addProperty("matured", bond.matured()); bonds.add(line);
        });
        JsonObject out = new JsonObject();
        out.add("holdings", holdings); out.add("bonds", bonds); out.addProperty("cost", b.cost());
        out.addProperty("value", b.value()); out.addProperty("difference", b.difference());
        out.addProperty("bondPrincipal", b.bondPrincipal()); out.addProperty("bondInterest", b.bondInterest());
        out.addProperty("invested", b.invested()); out.addProperty("portfolioLimit", b.portfolioLimit());
        out.addProperty("positionLimit", b.positionLimit()); out.addProperty("bondLimit", b.bondLimit());
        // Practice books get playBalance and canReset; real books get a dividends object with
        // last, factorPercent and scaled.
        if (practice) { out.addProperty("playBalance", b.playBalance()); out.addProperty("canReset", b.canReset()); }
        else {
            JsonObject dividends = new JsonObject(); dividends.addProperty("last", b.lastDividend());
            dividends.addProperty("factorPercent", b.dividendPercent()); dividends.addProperty("scaled", b.dividendScaled());
            out.add("dividends", dividends);
        }
        return out;
    }

    /**
     * Looks up the player text once and hands it to both boxes.
     */
    public static JsonObject offers(Offers o) {
        String someone = LinkText.get(A_PLAYER);
        JsonObject out = new JsonObject();
        // Inbox rows name the other side under "from" and outbox rows under "to", both with the
        // same text.
        out.add("inbox", offerRows(o.inbox(), "from", someone));
        out.add("outbox", offerRows(o.outbox(), "to", someone));
        out.addProperty("muted", o.muted());
        out.addProperty("maxOffers", o.maxOffers());
        out.addProperty("asOf", o.asOf());
        return out;
    }

    /**
     * side is the key name ("from" or "to") and someone is its value for every row.
     */
    private static JsonArray offerRows(List<OfferRow> rows, String side, String someone) {
        JsonArray out = new JsonArray();
        rows.stream().limit(MAX_ROWS).forEach(row -> {
            JsonObject line = new JsonObject(); line.addProperty("offerId", row.offerId());
            line.addProperty(side, someone);
            // Goods lines in one offer are cut to MAX_OFFER_LINES, so an offer with 12 lines sends
            // 9.
            JsonArray goods = new JsonArray(); row.goods().stream().limit(MAX_OFFER_LINES)
                    .forEach(given -> goods.add(goods(given))); line.add("goods", goods);
            // "ask" is present only when the offer asks for goods, while askCredits is always
            // sent, even when it is zero.
            line.addProperty("credits", row.credits()); if (row.ask() != null) line.add("ask", goods(row.ask()));
            line.addProperty("askCredits", row.askCredits()); line.addProperty("expiresIn", row.expiresIn()); out.add(line);
        });
        return out;
    }

    /**
     * Job rows are built from scratch rather than from goods(), so they carry no modified flag or
     * suffix.
     */
    public static JsonObject jobs(Jobs j) {
        JsonArray jobs = new JsonArray();
        j.jobs().stream().limit(MAX_ROWS).forEach(job -> {
            JsonObject line = new JsonObject(); line.addProperty("jobId", job.jobId());
            line.addProperty("type", job.type()); line.addProperty("target", job.target());
            line.addProperty("displayName", job.targetName()); line.addProperty("qty", job.qty());
            line.addProperty("payout", job.payout()); line.addProperty("expiresIn", job.expiresIn());
            line.addProperty("state", job.state()); line.addProperty("mine", job.mine());
            line.addProperty("claimedByMe", job.claimedByMe()); line.addProperty("house", job.house()); jobs.add(line);
        });
        JsonObject out = new JsonObject();
        // view and mineOpen are passed through as given; mineOpen is not counted from the rows.
        out.addProperty("view", j.view()); out.add("jobs", jobs); out.addProperty("mineOpen", j.mineOpen());
        out.addProperty("maxJobs", j.maxJobs()); out.addProperty("asOf", j.asOf());
        return out;
    }

    /**
     * Auction rows start from goods() so item fields sit beside the bid fields.
     */
    public static JsonObject auctions(Auctions a) {
        JsonArray auctions = new JsonArray();
        a.auctions().stream().limit(MAX_ROWS).forEach(auction -> {
            JsonObject line = goods(auction.goods()); line.addProperty("auctionId", auction.auctionId());
            line.addProperty("highestBid", auction.highestBid()); line.addProperty("nextBid", auction.nextBid());
            line.addProperty("endsIn", auction.endsIn()); line.addProperty("mine", auction.mine());
            line.addProperty("leading", auction.leading()); line.addProperty("house", auction.house());
            line.addProperty("interplanetary", auction.interplanetary()); auctions.add(line);
        });
        JsonObject out = new JsonObject();
        out.addProperty("view", a.view()); out.add("auctions", auctions); out.addProperty("asOf", a.asOf());
        return out;
    }

    /** Groups best-first orders into price levels, at most {@link #BOOK_DEPTH} of them. */
    public static List<Level> levels(List<BookOrder> bestFirst) {
        // Runs along the list and merges neighbouring orders that share a price, so input must
        // already be sorted best-first for levels to be correct.
        List<Level> out = new ArrayList<>(); if (bestFirst == null) return out;
        // -1 cannot equal any accepted price (all are at least 1), so the first accepted order
        // always opens a level.
        long price = -1; long qty = 0; int orders = 0;
        for (BookOrder order : bestFirst) {
            // Null orders and those with price or qty below 1 are skipped and counted in no level.
            if (order == null || order.unitPrice() < 1 || order.qty() < 1) continue;
            // Only neighbouring equal prices merge: prices 10, 10, 9, 10 give three levels, the
            // last 10 apart from the first.
            if (order.unitPrice() != price) {
                // The open level is closed when the price changes, and the method returns early
                // once BOOK_DEPTH levels exist.
                if (orders > 0) { out.add(new Level(price, qty, orders)); if (out.size() >= BOOK_DEPTH) return out; }
                price = order.unitPrice(); qty = 0; orders = 0;
            }
            // Adds the order's qty to the level via LinkActions.plus and counts one more order.
            qty = LinkActions.plus(qty, order.qty()); orders++;
        }
        // Closes the last open level unless the depth is already reached: (10,5), (10,3), (9,2)
        // gives Level(10,8,2) and Level(9,2,1).
        if (orders > 0 && out.size() < BOOK_DEPTH) out.add(new Level(price, qty, orders));
        return out;
    }

    /**
     * Overload of the private book(Book, boolean); this one renders one item's bid and ask levels.
     */
    public static JsonObject book(ItemBook b) {
        JsonObject out = new JsonObject();
        out.addProperty("view", "book"); out.addProperty("item", b.item());
        // An empty item gives an empty displayName without the LinkPayloads lookup.
        out.addProperty("displayName", b.item().isEmpty() ? "" : LinkPayloads.displayName(b.displayName(), b.item()));
        out.add("bids", levelRows(b.bids())); out.add("asks", levelRows(b.asks()));
        // Best prices are read from the first level of each side and are 0 when that side has no
        // levels.
        out.addProperty("bestBid", b.bids().isEmpty() ? 0L : b.bids().get(0).unitPrice());
        out.addProperty("bestAsk", b.asks().isEmpty() ? 0L : b.asks().get(0).unitPrice());
        // depth reports the constant, not how many levels were actually sent.
        out.addProperty("depth", BOOK_DEPTH); out.addProperty("asOf", b.asOf());
        return out;
    }

    /**
     * Trims again to BOOK_DEPTH, so lists not built by levels() are bounded too.
     */
    private static JsonArray levelRows(List<Level> levels) {
        JsonArray out = new JsonArray();
        levels.stream().limit(BOOK_DEPTH).forEach(level -> {
            JsonObject line = new JsonObject(); line.addProperty("unitPrice", level.unitPrice());
            line.addProperty("qty", level.qty()); line.addProperty("orders", level.orders()); out.add(line);
        });
        return out;
    }

    /**
     * Shared item renderer used by row serializers, offer lines and deposited().
     */
    static JsonObject goods(Goods goods) {
        JsonObject out = new JsonObject();
        out.addProperty("item", goods.item());
        String name = LinkPayloads.displayName(goods.displayName(), goods.item());
        // A modified item has the suffix text appended to its name, and the same state is also
        // sent as the boolean "modified".
        out.addProperty("displayName", goods.modified() ? name + LinkText.get(MODIFIED_SUFFIX) : name);
        out.addProperty("qty", goods.qty());
        out.addProperty("modified", goods.modified());
        return out;
    }

    /**
     * An unknown kind id gives empty alertId, kind and text, while asOf is still set.
     */
    public static JsonObject alert(String kindId, long asOf) {
        EconomyAlerts.Kind kind = EconomyAlerts.Kind.byId(kindId);
        JsonObject out = new JsonObject();
        out.addProperty("alertId", kind == null ? "" : EconomyAlerts.alertId(kind.id()));
        out.addProperty("kind", kind == null ? "" : kind.id());
        out.addProperty("text", kind == null ? "" : kind.text());
        out.addProperty("asOf", asOf);
        return out;
    }

    /**
     * Reports how a placed order was split between filledNow and resting; delivery is always
     * "vault".
     */
    public static JsonObject orderPlaced(String orderId, String side, String item, long qty,
            long unitPrice, long filledNow, long resting, long listingFee, long escrowed) {
        JsonObject out = new JsonObject();
        out.addProperty("orderId", orderId);
        out.addProperty("side", side);
        out.addProperty("item", item);
        out.addProperty("qty", qty);
        out.addProperty("unitPrice", unitPrice);
        out.addProperty("filledNow", filledNow);
        out.addProperty("resting", resting);
        out.addProperty("listingFee", listingFee);
        out.addProperty("escrowed", escrowed);
        out.addProperty("delivery", "vault");
        return out;
    }

    /** Result holding a single identifier under the given key. */
    public static JsonObject idOnly(String key, String id) {
        JsonObject out = new JsonObject();
        out.addProperty(key, id);
        return out;
    }

    /**
     * Wraps the stored rule in the same shape orders() uses, next to the amount escrowed for it.
     */
    public static JsonObject ruleSet(RuleRow rule, long escrowed) {
        JsonObject out = new JsonObject();
        out.add("rule", ruleJson(rule));
        out.addProperty("escrowed", escrowed);
        return out;
    }

    /**
     * refundedToClaim is passed through as given; this method only reports the flag.
     */
    public static JsonObject ruleDeleted(String ruleId, long refunded, boolean refundedToClaim) {
        JsonObject out = new JsonObject();
        out.addProperty("ruleId", ruleId);
        out.addProperty("refunded", refunded);
        out.addProperty("refundedToClaim", refundedToClaim);
        return out;
    }

    /**
     * rules is the count passed in, sent beside the new paused state.
     */
    public static JsonObject rulesPaused(boolean paused, int rules) {
        JsonObject out = new JsonObject();
        out.addProperty("paused", paused);
        out.addProperty("rules", rules);
        return out;
    }

    /**
     * Every figure is passed through as given; nothing, not even net, is worked out here.
     */
    public static JsonObject stockTrade(String stockId, String side, long units, long unitPriceCents,
            long total, long fee, long net, long costBasis, long gain, long gainForfeited,
            long loss, boolean practice) {
        JsonObject out = new JsonObject();
        out.addProperty("stockId", stockId);
        out.addProperty("side", side);
        out.addProperty("units", units);
        out.addProperty("unitPriceCents", unitPriceCents);
        out.addProperty("total", total);
        out.addProperty("fee", fee);
        out.addProperty("net", net);
        out.addProperty("costBasis", costBasis);
        out.addProperty("gain", gain);
        out.addProperty("gainForfeited", gainForfeited);
        out.addProperty("loss", loss);
        out.addProperty("practice", practice);
        return out;
    }

    /**
     * Reply for a sale that did not go through: sold is false, and the client can repeat the sale
     * using acceptParam with acceptValue.
     */
    public static JsonObject gainRefusal(String stockId, long units, String refusal,
            long gain, long payable) {
        JsonObject out = new JsonObject();
        out.addProperty("sold", false);
        out.addProperty("refusal", refusal);
        out.addProperty("stockId", stockId);
        out.addProperty("units", units);
        out.addProperty("gain", gain);
        out.addProperty("payable", payable);
        // The forfeited part is worked out and clamped: gain 500 and payable 350 give 150, and
        // payable above gain gives 0.
        out.addProperty("gainForfeited", Math.max(0L, gain - payable));
        out.addProperty("acceptParam", ACCEPT_GAIN_PARAM);
        out.addProperty("acceptValue", payable);
        return out;
    }

    /**
     * paid is sent beside principal and interest as given; no sum or check is done here.
     */
    public static JsonObject bondBought(String bondId, String term, long principal, long interest,
            long paid, long maturesIn, boolean practice) {
        JsonObject out = new JsonObject();
        out.addProperty("bondId", bondId);
        out.addProperty("term", term);
        out.addProperty("principal", principal);
        out.addProperty("interest", interest);
        out.addProperty("paid", paid);
        out.addProperty("maturesIn", maturesIn);
        out.addProperty("practice", practice);
        return out;
    }

    public static JsonObject paid(long amount) {
        JsonObject out = new JsonObject();
        out.addProperty("paid", amount);
        return out;
    }

    /**
     * items is a single count, not the item lines of the offer.
     */
    public static JsonObject offerSent(String offerId, long credits, long items, long expiresIn) {
        JsonObject out = new JsonObject();
        out.addProperty("offerId", offerId);
        out.addProperty("credits", credits);
        out.addProperty("items", items);
        out.addProperty("expiresIn", expiresIn);
        return out;
    }

    /**
     * received, paid and tax are passed through; no total is worked out.
     */
    public static JsonObject offerAccepted(String offerId, long received, long paid, long tax, long items) {
        JsonObject out = new JsonObject();
        out.addProperty("offerId", offerId);
        out.addProperty("received", received);
        out.addProperty("paid", paid);
        out.addProperty("tax", tax);
        out.addProperty("items", items);
        return out;
    }

    /**
     * The credits argument is sent under the key "refunded".
     */
    public static JsonObject offerCancelled(String offerId, long credits, long items, boolean refundedToClaim) {
        JsonObject out = new JsonObject();
        out.addProperty("offerId", offerId);
        out.addProperty("refunded", credits);
        out.addProperty("items", items);
        out.addProperty("refundedToClaim", refundedToClaim);
        return out;
    }

    public static JsonObject collected(long credits) {
        JsonObject out = new JsonObject();
        out.addProperty("collected", credits);
        return out;
    }

    /**
     * The one action reply that nests a goods object under "goods" instead of flattening it.
     */
    public static JsonObject deposited(Goods goods) {
        JsonObject out = new JsonObject();
        out.add("goods", goods(goods));
        return out;
    }

    public static JsonObject withdrew(long moved) {
        JsonObject out = new JsonObject();
        out.addProperty("moved", moved);
        return out;
    }

    /** Copies the balance object and adds the action, the message, every detail
      * key the balance does not already have, and the remote snapshot if given. */
    public static JsonObject actionResult(JsonObject balance, String action, String message,
            JsonObject detail, Remote remote) {
        // Works on a deep copy, so the balance object passed in is left unchanged and can be used
        // again.
        JsonObject out = balance.deepCopy();
        // action and message are set on the copy, replacing any keys of those names that came from
        // balance.
        out.addProperty("action", action);
        out.addProperty("message", message);
        if (detail != null) {
            for (Map.Entry<String, JsonElement> entry : detail.entrySet()) {
                // Keys are checked against the original balance, not the copy, so a detail
                // "action" or "message" key still replaces the value just set when balance lacks
                // it.
                if (!balance.has(entry.getKey())) out.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        // A given remote snapshot replaces any "remote" block from balance or detail, such as the
        // one summary() adds.
        if (remote != null) out.add("remote", remote(remote));
        return out;
    }
}
