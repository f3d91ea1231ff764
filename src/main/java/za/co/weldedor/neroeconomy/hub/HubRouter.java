package za.co.weldedor.neroeconomy.hub;

import java.util.Map;
import java.util.UUID;

import za.co.weldedor.neroeconomy.book.BookSection;

/**
 * The Terminal server's single gate: one decoded {@link HubAction} in, at most
 * one {@link HubServices} call out, and every refusal a named {@link Result}.
 * Categories, all checked before any service is touched:
 * <ol>
 *   <li>envelope: request id and a known action;</li>
 *   <li>admin and mutation policy;</li>
 *   <li>tab: tab-bound actions belong to the server's current tab;</li>
 *   <li>target: named rows must be live, and the row's kind must fit the
 *       action;</li>
 *   <li>range and format: every number, every closed-set ordinal, every text
 *       form;</li>
 *   <li>market state: a frozen market refuses value-moving work;</li>
 *   <li>goods source: item-moving work needs a row target or goods access;</li>
 *   <li>replay cache, then hand-off to the application service.</li>
 * </ol>
 * Only {@link HubServices#remember} marks a request as seen, so everything
 * refused above stays retryable with the same id. */
public final class HubRouter {
    /** Upper bound on a recipient name. */
    public static final int MAX_RECIPIENT = 64;

    /** Upper bound on a market search query. */
    public static final int MAX_QUERY = 64;

    /** Upper bound on one raw text field. */
    public static final int MAX_TEXT = 256;

    /** Highest accepted page number. */
    public static final int MAX_PAGE = 100_000;

    /** Highest accepted credit amount. */
    public static final long MAX_CREDITS = 1_000_000_000_000L;

    /** Highest accepted unit amount for investment holdings. */
    public static final long MAX_UNITS = 1_000_000_000_000L;

    /** Highest accepted fixed shop price. */
    public static final long MAX_SHOP_PRICE = 1_000_000_000L;

    /** Highest accepted number of simulator steps per request. */
    public static final int MAX_ADMIN_STEPS = 100;

    /** Outcomes beyond "served": each one names a specific refusal category. */
    public enum Result {
        OK,
        /** Envelope: missing request id. */
        NO_REQUEST,
        /** Envelope: missing or unhandled action. */
        UNKNOWN_ACTION,
        /** Tab-bound work belongs exclusively to the server's own current
            tab. */
        WRONG_TAB,
        /** Tab decode: the player's permission state hides the tab. */
        TAB_HIDDEN,
        /** Market state: value-moving work is refused while frozen. */
        FROZEN,
        /** Goods source: the action needs a row target or goods access. */
        GOODS_SOURCE,
        /** Target: the row is missing or its kind does not fit the action. */
        NO_ROW,
        /** Range/format: numeric bound, ordinal range, and amount/quantity
            bounds. */
        BAD_NUMBER,
        /** Range/format: text form or length. */
        BAD_TEXT,
        /** Replay: the request id was already seen. */
        STALE_REQUEST,
        /** Admin clearance missing. */
        NOT_ADMIN,
        /** Admin mutation action while mutations are turned off. */
        MUTATIONS_OFF
    }

    /** The hub request as data: everything the payload carries and the router
        needs to check. */
    public record Intent(
            UUID requestId,
            HubTab tab,
            HubAction action,
            /** The target row's key, opaque to the client: the router
                resolves it against the server's row index. */
            UUID target,
            long a,
            long b,
            String text
    ) {
        public Intent {
            // A null text becomes empty, so the length and trim calls below never see null. Every
            // form parser then refuses the empty string.
            text = text == null ? "" : text;
        }
    }

    /** What the gate knows but the payload does not: the server's current
        tab, its row keys, and the player's current permissions. */
    public record Context(
            HubTab current,
            /** Row key to live reference; missing targets are
                {@link Result#NO_ROW}. */
            Map<UUID, HubPages.RowRef> rows,
            /** True refuses value-moving work. */
            boolean frozen,
            /** Whether goods may be taken without a row target. */
            boolean goodsAllowed,
            /** Whether the player may use admin tools. */
            boolean admin,
            /** Whether admin mutation actions are enabled. */
            boolean adminMutations
    ) {
        public Context {
            // A null row map becomes empty, so every named target then resolves to NO_ROW.
            rows = rows == null ? Map.of() : rows;
        }

        /** Shape without admin mutations: they stay off. */
        public Context(HubTab current, Map<UUID, HubPages.RowRef> rows,
                       boolean frozen, boolean goodsAllowed, boolean admin) {
            // Admin mutations default to off with this shape, so MUTATION actions refuse with
            // MUTATIONS_OFF.
            this(current, rows, frozen, goodsAllowed, admin, false);
        }
    }

    /** The application-service calls the gate may make: one per admitted
        action. The router performs at most one call per dispatch, and zero on
        every refusal. */
    public interface HubServices {
        /** True once the request id is new; false for a replay. */
        boolean remember(UUID requestId);

        // Navigation.
        void openTab(HubTab tab);

        void page(int page);

        // Wallet and personal tools.
        void collectCredits();

        void pay(UUID requestId, String recipient, long amount);

        void setLogging(boolean on);

        void openVault();

        void collectVault();

        // Market.
        void search(String query);

        void marketMode(HubAction.MarketMode mode);

        void cycleHouse();

        void quoteBuy(HubPages.RowRef row, long quantity);

        void buy(UUID requestId, HubPages.RowRef row, long quantity, long cap);

        void quoteSell(HubPages.RowRef row, long quantity, long minimumPerUnit);

        void sell(UUID requestId, HubPages.RowRef row, long quantity, long minimumPerUnit);

        void quoteBid(String itemId, long quantity, long maximumPrice);

        void bid(UUID requestId, String itemId, long quantity, long maximumPrice);

        void cancelOrder(HubPages.RowRef order);

        void pauseRule(HubPages.RowRef rule, boolean paused);

        void deleteRule(HubPages.RowRef rule);

        void pauseAll(boolean paused);

        void addRule(UUID requestId, RuleForm form, long maxPerDay, long minReserve);

        void myData(boolean accepted);

        // Investments.
        void investView(HubAction.InvestView view);

        void investPractice(boolean practice);

        void investPick(HubPages.RowRef asset);

        void investQuote(long credits);

        void investBuy(UUID requestId, long credits);

        void investSellQuote(HubPages.RowRef holding, long milliShares);

        void investSell(UUID requestId, HubPages.RowRef holding, long milliShares, long minimumPrice);

        void investRedeem(UUID requestId, HubPages.RowRef bond);

        void investReset(UUID requestId);

        // Trade.
        void tradeView(HubAction.TradeView view);

        void offerAccept(UUID requestId, HubPages.RowRef offer);

        void offerDecline(HubPages.RowRef offer);

        void offerCancel(HubPages.RowRef offer);

        void offerSend(UUID requestId, HubPages.RowRef source, OfferForm form);

        void offerMute(boolean muted);

        void tradeRequest(String recipient);

        // Jobs.
        void jobsView(HubAction.JobsView view);

        void jobClaim(HubPages.RowRef job);

        void jobRelease(HubPages.RowRef job);

        void jobFulfil(HubPages.RowRef job);

        void jobCancel(HubPages.RowRef job);

        void jobPost(JobForm form, long reward);

        // Auctions.
        void auctionsView(HubAction.AuctionsView view);

        void auctionBid(HubPages.RowRef auction, long bid);

        void auctionCancel(HubPages.RowRef auction);

        void auctionCreate(int count, long startingBid, int minutes, boolean interplanetary);

        // Player shops.
        void shopPrice(HubPages.RowRef stock, long price);

        void shopOpen(HubPages.RowRef stock);

        void shopMapListing(HubPages.RowRef stock, boolean listed);

        // Admin tools.
        void adminView(HubAction.AdminView view);

        void adminSimStep(int steps);

        void adminMarketFreeze(boolean frozen);

        void adminReloadCheck();

        void adminAcceptFresh();

        void adminTarget(String name);

        void adminExport(HubPages.RowRef account);

        void adminErase(HubPages.RowRef account);

        void adminGrant(HubPages.RowRef account, long amount);

        void adminTake(HubPages.RowRef account, long amount);

        void adminSet(HubPages.RowRef account, long balance);
    }

    /** Auction form text {@code minutes:orbit}: minutes from 1 to 10080, orbit
        {@code 1} for interplanetary and {@code 0} otherwise. */
    public record AuctionForm(int minutes, boolean interplanetary) {
        /**
         * Returns null, never throws, on null text, a wrong number of parts, non-numeric minutes,
         * minutes outside 1..10080, or an orbit other than 0 or 1. Whitespace around each part is
         * ignored.
         */
        public static AuctionForm parse(String text) {
            if (text == null) {
                return null;
            }
            // The -1 limit keeps trailing empty parts, so "1:1:" splits into three parts and is
            // refused. With the default split it would become two parts and pass.
            String[] parts = text.trim().split(":", -1);
            if (parts.length != 2) {
                return null;
            }
            try {
                // Parsing as long lets a value like 99999999999 fail the range check here. The int
                // cast further down is therefore always in range.
                long minutes = Long.parseLong(parts[0].trim());
                String orbit = parts[1].trim();
                if (minutes < 1L || minutes > AuctionsPages.LONGEST_MINUTES) {
                    return null;
                }
                if (!orbit.equals("0") && !orbit.equals("1")) {
                    return null;
                }
                return new AuctionForm((int) minutes, orbit.equals("1"));
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }
    }

    private HubRouter() {
    }

    /** Check and dispatch one decoded hub intent. Every refusal category runs
        before any service call, and at most one service call is made per
        accepted dispatch. */
    public static Result route(Intent intent, Context context, HubServices services) {
        // Missing arguments fold into UNKNOWN_ACTION; no service is reached.
        if (intent == null || context == null || services == null) {
            return Result.UNKNOWN_ACTION;
        }
        if (intent.requestId() == null) {
            return Result.NO_REQUEST;
        }
        HubAction action = intent.action();
        if (action == null) {
            return Result.UNKNOWN_ACTION;
        }
        // Clearance is checked before the tab and target checks, so a non-admin always gets
        // NOT_ADMIN for an admin action, whatever else the payload carries.
        if (action.adminOnly() && !context.admin()) {
            return Result.NOT_ADMIN;
        }
        if (action.adminMutation() && !context.adminMutations()) {
            return Result.MUTATIONS_OFF;
        }
        // The action's tab must match both the tab the payload claims and the server's current
        // tab. A payload naming the right tab is not enough while the server shows another.
        if (action.tab() != null
                && (action.tab() != intent.tab() || action.tab() != context.current())) {
            return Result.WRONG_TAB;
        }
        // The limit applies to the raw, untrimmed text. The per-action limits in checkNumbers
        // apply after trimming, so up to 256 characters of padding around a 64-character name
        // still pass.
        if (intent.text().length() > MAX_TEXT) {
            return Result.BAD_TEXT;
        }

        // Target resolution: a named target must be a current row, and its
        // kind must fit the action.
        HubPages.RowRef resolved = null;
        // Targets are optional here unless the action demands a ROW. For other targeted actions, a
        // missing target leaves resolved null and the services receive null.
        if (action.target() != HubAction.Target.NONE) {
            if (intent.target() != null) {
                // The key is looked up only in the server's own row index, so a client cannot name
                // a row the server has not listed.
                resolved = context.rows().get(intent.target());
                if (resolved == null) {
                    return Result.NO_ROW;
                }
            } else if (action.target() == HubAction.Target.ROW) {
                // ROW actions cannot run without a target.
                return Result.NO_ROW;
            }
            // A target of the wrong kind is reported as NO_ROW, not as a separate result. Actions
            // missing from rowFits refuse any target they are given.
            if (resolved != null && !rowFits(action, resolved.kind())) {
                return Result.NO_ROW;
            }
        }

        Result numbers = checkNumbers(intent, action);
        if (numbers != Result.OK) {
            return numbers;
        }
        // Text forms parse here so the parsed payloads exist before the
        // replay cache is touched.
        RuleForm ruleForm = null;
        if (action == HubAction.RULE_ADD) {
            ruleForm = RuleForm.parse(intent.text());
            // The per-day cap is the same ceiling that quantity() applies to item amounts.
            if (ruleForm == null || ruleForm.perDay() > BookSection.MAX_ORDER_QUANTITY) {
                return Result.BAD_TEXT;
            }
        }
        OfferForm offerForm = null;
        if (action == HubAction.OFFER_SEND) {
            offerForm = OfferForm.parse(intent.text());
            if (offerForm == null) {
                return Result.BAD_TEXT;
            }
            // A vault-sourced offer names its vault row; any other source
            // carries no target at all.
            boolean vaultSource = offerForm.source() == OfferForm.Source.VAULT;
            // Exactly one of these must hold: a vault source with a resolved row, or any other
            // source with no target. rowFits has already required the row to be a VAULT_LINE.
            if (vaultSource != (resolved != null)) {
                return Result.NO_ROW;
            }
        }
        JobForm jobForm = null;
        if (action == HubAction.JOB_POST) {
            jobForm = JobForm.parse(intent.text());
            if (jobForm == null) {
                return Result.BAD_TEXT;
            }
        }
        AuctionForm auctionForm = null;
        if (action == HubAction.AUCTION_CREATE) {
            auctionForm = AuctionForm.parse(intent.text());
            if (auctionForm == null) {
                return Result.BAD_TEXT;
            }
        }
        // Navigation ordinals decode here so a bad ordinal refuses before the
        // replay cache: only tabs visible to the player are openable.
        HubTab destination = null;
        if (action == HubAction.OPEN_TAB) {
            // Clamping to the int range before the cast stops a wire value from wrapping into a
            // valid ordinal. Without it, 4294967296 would cast to 0. With it, every out-of-range
            // long saturates at -1 or Integer.MAX_VALUE.
            int tabOrdinal = (int) Math.max(-1, Math.min(Integer.MAX_VALUE, intent.a()));
            destination = HubTab.byOrdinal(tabOrdinal);
            if (destination == null) {
                return Result.BAD_NUMBER;
            }
            // Visibility depends on admin clearance, so a non-admin asking for an admin-only tab
            // gets TAB_HIDDEN.
            if (!destination.visible(context.admin())) {
                return Result.TAB_HIDDEN;
            }
        }
        // Market state: a freeze refuses value-moving work before the
        // replay cache.
        if (action.movesValue() && context.frozen()) {
            return Result.FROZEN;
        }
        // Goods-taking work without a row target needs goods access.
        if (action.takesGoods() && resolved == null && !context.goodsAllowed()) {
            return Result.GOODS_SOURCE;
        }
        // A hand-sourced offer or a job delivery takes items from the
        // player's inventory, which also needs goods access.
        boolean sourcesFromCurrentHand = (offerForm != null
                && offerForm.source() == OfferForm.Source.HAND)
                || action == HubAction.JOB_FULFIL;
        if (sourcesFromCurrentHand && !context.goodsAllowed()) {
            return Result.GOODS_SOURCE;
        }
        // Only HUB requests go through the replay cache, and only after every
        // other check has passed.
        if (action.request() == HubAction.Request.HUB && !services.remember(intent.requestId())) {
            return Result.STALE_REQUEST;
        }

        UUID id = intent.requestId();
        long amount = intent.a();
        long extra = intent.b();
        // Services receive the trimmed text, the same form that checkNumbers validated.
        String text = intent.text().trim();
        switch (action) {
            case OPEN_TAB -> services.openTab(destination);
            // The cast is exact because checkNumbers bounds PAGE to 0..MAX_PAGE.
            case PAGE -> services.page((int) amount);
            case WALLET_COLLECT -> services.collectCredits();
            case WALLET_PAY -> services.pay(id, text, amount);
            case WALLET_LOGGING -> services.setLogging(amount == 1);
            case VAULT_OPEN -> services.openVault();
            case VAULT_COLLECT -> services.collectVault();
            case MARKET_SEARCH -> services.search(text);
            // flag() admits only 0 and 1 for MARKET_MODE, so only those ordinals reach byOrdinal.
            case MARKET_MODE -> services.marketMode(HubAction.MarketMode.byOrdinal(amount));
            case MARKET_HOUSE -> services.cycleHouse();
            case MARKET_QUOTE -> services.quoteBuy(resolved, amount);
            case MARKET_BUY -> services.buy(id, resolved, amount, extra);
            case MARKET_SELL_QUOTE -> services.quoteSell(resolved, amount, extra);
            case MARKET_SELL -> services.sell(id, resolved, amount, extra);
            case MARKET_BID_QUOTE -> services.quoteBid(text, amount, extra);
            case MARKET_BID -> services.bid(id, text, amount, extra);
            case ORDER_CANCEL -> services.cancelOrder(resolved);
            case RULE_PAUSE -> services.pauseRule(resolved, amount == 1);
            case RULE_DELETE -> services.deleteRule(resolved);
            case RULE_PAUSE_ALL -> services.pauseAll(amount == 1);
            case RULE_ADD -> services.addRule(id, ruleForm, amount, extra);
            case WALLET_MY_DATA -> services.myData(amount == 1);
            // The view ordinal was checked against values().length - 1 in checkNumbers.
            case INVEST_VIEW -> services.investView(HubAction.InvestView.byOrdinal(amount));
            case INVEST_PRACTICE -> services.investPractice(amount == 1);
            case INVEST_PICK -> services.investPick(resolved);
            case INVEST_QUOTE -> services.investQuote(amount);
            case INVEST_BUY -> services.investBuy(id, amount);
            case INVEST_SELL_QUOTE -> services.investSellQuote(resolved, amount);
            case INVEST_SELL -> services.investSell(id, resolved, amount, extra);
            case INVEST_REDEEM -> services.investRedeem(id, resolved);
            case INVEST_RESET -> services.investReset(id);
            case TRADE_VIEW -> services.tradeView(HubAction.TradeView.byOrdinal(amount));
            case OFFER_ACCEPT -> services.offerAccept(id, resolved);
            case OFFER_DECLINE -> services.offerDecline(resolved);
            case OFFER_CANCEL -> services.offerCancel(resolved);
            case OFFER_SEND -> services.offerSend(id, resolved, offerForm);
            case OFFER_MUTE -> services.offerMute(amount == 1);
            case TRADE_REQUEST -> services.tradeRequest(text);
            case JOBS_VIEW -> services.jobsView(HubAction.JobsView.byOrdinal(amount));
            case JOB_CLAIM -> services.jobClaim(resolved);
            case JOB_RELEASE -> services.jobRelease(resolved);
            case JOB_FULFIL -> services.jobFulfil(resolved);
            case JOB_CANCEL -> services.jobCancel(resolved);
            case JOB_POST -> services.jobPost(jobForm, amount);
            case AUCTION_VIEW -> services.auctionsView(HubAction.AuctionsView.byOrdinal(amount));
            case AUCTION_BID -> services.auctionBid(resolved, amount);
            case AUCTION_CANCEL -> services.auctionCancel(resolved);
            case AUCTION_CREATE -> {
                if (auctionForm == null) {
                    return Result.BAD_TEXT;
                }
                services.auctionCreate(
                        (int) amount, extra, auctionForm.minutes(), auctionForm.interplanetary());
            }
            case SHOP_PRICE -> services.shopPrice(resolved, amount);
            case SHOP_OPEN -> services.shopOpen(resolved);
            case SHOP_MAP_LISTING -> services.shopMapListing(resolved, amount == 1);
            case ADMIN_VIEW -> services.adminView(HubAction.AdminView.byOrdinal(amount));
            // The cast is exact because steps are bounded to 1..MAX_ADMIN_STEPS.
            case ADMIN_SIM_STEP -> services.adminSimStep((int) amount);
            case ADMIN_MARKET_FREEZE -> services.adminMarketFreeze(amount == 1);
            case ADMIN_RELOAD_CHECK -> services.adminReloadCheck();
            case ADMIN_ACCEPT_FRESH -> services.adminAcceptFresh();
            case ADMIN_TARGET -> services.adminTarget(text);
            case ADMIN_EXPORT -> services.adminExport(resolved);
            case ADMIN_ERASE -> services.adminErase(resolved);
            case ADMIN_GRANT -> services.adminGrant(resolved, amount);
            case ADMIN_TAKE -> services.adminTake(resolved, amount);
            case ADMIN_SET -> services.adminSet(resolved, amount);
            default -> {
                return Result.UNKNOWN_ACTION;
            }
        }
        return Result.OK;
    }

    /**
     * Maps each targeted action to the row kinds it accepts; any other pairing is refused.
     */
    private static boolean rowFits(HubAction action, HubPages.RowRef.Kind kind) {
        return switch (action) {
            case MARKET_QUOTE, MARKET_BUY -> kind == HubPages.RowRef.Kind.LISTING;
            case MARKET_SELL_QUOTE, MARKET_SELL -> kind == HubPages.RowRef.Kind.VAULT_LINE;
            case ORDER_CANCEL -> kind == HubPages.RowRef.Kind.SELL_ORDER
                    || kind == HubPages.RowRef.Kind.BUY_ORDER;
            case RULE_PAUSE, RULE_DELETE -> kind == HubPages.RowRef.Kind.RULE;
            case INVEST_PICK -> kind == HubPages.RowRef.Kind.STOCK
                    || kind == HubPages.RowRef.Kind.BOND_TERM;
            case INVEST_SELL_QUOTE, INVEST_SELL -> kind == HubPages.RowRef.Kind.HOLDING;
            case INVEST_REDEEM -> kind == HubPages.RowRef.Kind.BOND;
            case OFFER_ACCEPT, OFFER_DECLINE -> kind == HubPages.RowRef.Kind.OFFER_IN;
            case OFFER_CANCEL -> kind == HubPages.RowRef.Kind.OFFER_OUT;
            case OFFER_SEND -> kind == HubPages.RowRef.Kind.VAULT_LINE;
            case JOB_CLAIM, JOB_RELEASE, JOB_FULFIL, JOB_CANCEL ->
                    kind == HubPages.RowRef.Kind.JOB;
            case AUCTION_BID, AUCTION_CANCEL -> kind == HubPages.RowRef.Kind.AUCTION;
            case SHOP_PRICE, SHOP_OPEN, SHOP_MAP_LISTING -> kind == HubPages.RowRef.Kind.PLAYER_SHOP;
            case ADMIN_EXPORT, ADMIN_ERASE, ADMIN_GRANT, ADMIN_TAKE, ADMIN_SET ->
                    kind == HubPages.RowRef.Kind.ADMIN_TARGET;
            default -> false;
        };
    }

    /**
     * Positive credit amount: 1 to MAX_CREDITS inclusive; zero is refused.
     */
    private static boolean credits(long amount) {
        return amount >= 1 && amount <= MAX_CREDITS;
    }

    /** Bounds guard for long fields that arrive off the wire. */
    private static boolean between(long value, long min, long max) {
        return value >= min && value <= max;
    }

    /** Item quantities: from 1 to 2304 units. */
    private static boolean quantity(long amount) {
        return amount >= 1 && amount <= BookSection.MAX_ORDER_QUANTITY;
    }

    /**
     * Boolean fields travel as longs. Only 0 and 1 pass, and callers read 1 as true.
     */
    private static boolean flag(long amount) {
        return amount == 0 || amount == 1;
    }

    /**
     * This checks numeric fields first and then text shapes, and returns the first failing
     * category. Actions without a case accept any a and b, and any text up to MAX_TEXT.
     */
    private static Result checkNumbers(Intent intent, HubAction action) {
        long amount = intent.a();
        long extra = intent.b();
        String text = intent.text().trim();
        boolean ok = switch (action) {
            case OPEN_TAB -> true; // the tab ordinal is decoded in route
            case PAGE -> between(amount, 0, MAX_PAGE);
            case WALLET_PAY -> credits(amount);
            case WALLET_LOGGING, MARKET_MODE, RULE_PAUSE, RULE_PAUSE_ALL -> flag(amount);
            case MARKET_QUOTE -> quantity(amount);
            case MARKET_BUY, MARKET_SELL_QUOTE, MARKET_SELL, MARKET_BID_QUOTE,
                    MARKET_BID -> quantity(amount) && extra >= 1;
            // Only lower bounds apply here; the upper limits on maxPerDay and minReserve are left
            // to the service.
            case RULE_ADD -> amount >= 1 && extra >= 1;
            case WALLET_MY_DATA, INVEST_PRACTICE, OFFER_MUTE -> flag(amount);
            case INVEST_VIEW -> between(amount, 0, HubAction.InvestView.values().length - 1);
            case INVEST_BUY, JOB_POST, AUCTION_BID -> credits(amount);
            case INVEST_QUOTE -> credits(amount);
            // A quote may name zero units, while the upper bound is shared with INVEST_SELL.
            case INVEST_SELL_QUOTE -> between(amount, 0, MAX_UNITS);
            // A non-negative floor or the -1 no-floor sentinel.
            case INVEST_SELL -> between(amount, 0, MAX_UNITS)
                    && between(extra, -1, MAX_UNITS);
            case TRADE_VIEW -> between(amount, 0, HubAction.TradeView.values().length - 1);
            case JOBS_VIEW -> between(amount, 0, HubAction.JobsView.values().length - 1);
            case AUCTION_VIEW -> between(amount, 0, HubAction.AuctionsView.values().length - 1);
            // The first field is the item count, from 1 to 64; the second is the starting bid as a
            // credit amount.
            case AUCTION_CREATE -> between(amount, 1, AuctionsPages.MOST_PER_LOT) && credits(extra);
            case SHOP_PRICE -> between(amount, 1, MAX_SHOP_PRICE);
            case ADMIN_VIEW -> between(amount, 0, HubAction.AdminView.values().length - 1);
            case ADMIN_SIM_STEP -> between(amount, 1, MAX_ADMIN_STEPS);
            case ADMIN_MARKET_FREEZE, SHOP_MAP_LISTING -> flag(amount);
            case ADMIN_GRANT, ADMIN_TAKE -> credits(amount);
            // Setting a balance allows zero, unlike grant and take, which need at least 1.
            case ADMIN_SET -> between(amount, 0, MAX_CREDITS);
            default -> true;
        };
        if (!ok) {
            return Result.BAD_NUMBER;
        }
        boolean textOk = switch (action) {
            // A recipient must be non-empty after trimming and at most MAX_RECIPIENT characters
            // long.
            case WALLET_PAY -> !text.isEmpty() && text.length() <= MAX_RECIPIENT;
            // An empty query is accepted.
            case MARKET_SEARCH -> text.length() <= MAX_QUERY;
            // Item ids are single words.
            case MARKET_BID_QUOTE, MARKET_BID -> !text.isEmpty() && text.indexOf(' ') < 0;
            // Player names must be one word, non-empty, and at most MAX_RECIPIENT characters long.
            case TRADE_REQUEST, ADMIN_TARGET -> !text.isEmpty()
                    && text.length() <= MAX_RECIPIENT && text.indexOf(' ') < 0;
            default -> true;
        };
        return textOk ? Result.OK : Result.BAD_TEXT;
    }

}
