package za.co.weldedor.neroeconomy.hub;

/**
 * Every action the unified economy hub exposes.
 *
 * The screen sends an action ordinal, resolved by {@link #byOrdinal}, so the
 * declaration order must stay stable. Admin verbs belong to the Admin tab
 * ({@link #adminOnly}).
 */
public enum HubAction {
    /** Switch the open panel to another tab. Pure UI. */
    OPEN_TAB(null, false, Target.NONE, Request.NONE, false),
    /** Step a paged sub-view. */
    PAGE(null, false, Target.NONE, Request.NONE, false),

    // --- Wallet -----------------------------------------------------------------
    /** Collect physical coin into credits. */
    WALLET_COLLECT(HubTab.WALLET, true, Target.NONE, Request.HUB, false),
    /** Pay a player from the wallet. */
    WALLET_PAY(HubTab.WALLET, true, Target.NONE, Request.CALL, false),
    /** Toggle ledger logging. */
    WALLET_LOGGING(HubTab.WALLET, true, Target.NONE, Request.HUB, false),

    // --- Vault -----------------------------------------------------------------
    /** Open the vault. Takes no target. */
    VAULT_OPEN(HubTab.VAULT, true, Target.NONE, Request.NONE, false),
    /** Collect from the vault. Takes no target. */
    VAULT_COLLECT(HubTab.VAULT, true, Target.NONE, Request.HUB, false),

    // --- Market browse ---------------------------------------------------------
    /** Search/filter the market. Pure UI. */
    MARKET_SEARCH(HubTab.MARKET, false, Target.NONE, Request.NONE, false),
    /** Switch between the Browse and Vault modes. */
    MARKET_MODE(HubTab.MARKET, false, Target.NONE, Request.NONE, false),
    /** Choose which house's stockpile and book are shown. */
    MARKET_HOUSE(HubTab.MARKET, false, Target.NONE, Request.NONE, false),
    /** Select a row and quote its buy/sell prices. Pure read. */
    MARKET_QUOTE(HubTab.MARKET, false, Target.ROW, Request.NONE, false),
    /** Buy from the house. */
    MARKET_BUY(HubTab.MARKET, true, Target.ROW, Request.CALL, false),
    /** Quote a sale. Pure read. */
    MARKET_SELL_QUOTE(HubTab.MARKET, false, Target.OPTIONAL_ROW, Request.NONE, false),
    /** Sell into the house. */
    MARKET_SELL(HubTab.MARKET, true, Target.OPTIONAL_ROW, Request.CALL, true),
    /** Quote a bid. Pure read. */
    MARKET_BID_QUOTE(HubTab.MARKET, false, Target.NONE, Request.NONE, false),
    /** Post a bid. */
    MARKET_BID(HubTab.MARKET, true, Target.NONE, Request.CALL, false),

    // --- Orders & Trading Rules --------------------------------------------------
    ORDER_CANCEL(HubTab.ORDERS, true, Target.ROW, Request.HUB, false),
    RULE_PAUSE(HubTab.ORDERS, true, Target.ROW, Request.HUB, false),
    /** Delete a trading rule. */
    RULE_DELETE(HubTab.ORDERS, true, Target.ROW, Request.HUB, false),
    /** Pause or resume every trading rule. */
    RULE_PAUSE_ALL(HubTab.ORDERS, true, Target.NONE, Request.HUB, false),
    /** Add a trading rule. */
    RULE_ADD(HubTab.ORDERS, true, Target.NONE, Request.CALL, false),

    // --- Wallet: "My data" --------------------------------------------------------
    /** Read the player's own retained data. Pure read. */
    WALLET_MY_DATA(HubTab.WALLET, false, Target.NONE, Request.NONE, false),

    // --- Investing ---------------------------------------------------------------
    /** Switch to Products or Portfolio. */
    INVEST_VIEW(HubTab.INVEST, false, Target.NONE, Request.NONE, false),
    /** Toggle practice mode. */
    INVEST_PRACTICE(HubTab.INVEST, false, Target.NONE, Request.NONE, false),
    /** Select a product row. */
    INVEST_PICK(HubTab.INVEST, false, Target.ROW, Request.NONE, false),
    /** Quote the selected product. Pure read. */
    INVEST_QUOTE(HubTab.INVEST, false, Target.NONE, Request.NONE, false),
    /** Open the quoted position. Credits move. */
    INVEST_BUY(HubTab.INVEST, true, Target.NONE, Request.CALL, false),
    /** Quote selling a portfolio row. Pure read. */
    INVEST_SELL_QUOTE(HubTab.INVEST, false, Target.ROW, Request.NONE, false),
    /** Sell a portfolio position. */
    INVEST_SELL(HubTab.INVEST, true, Target.ROW, Request.CALL, false),
    /** Collect a matured position's return. */
    INVEST_REDEEM(HubTab.INVEST, true, Target.ROW, Request.CALL, false),
    /** Reset this player's practice positions. */
    INVEST_RESET(HubTab.INVEST, true, Target.NONE, Request.CALL, false),

    // --- Trading ------------------------------------------------------------------
    /** Switch the trade inbox's sub-view. */
    TRADE_VIEW(HubTab.TRADE, false, Target.NONE, Request.NONE, false),
    /** Accept an incoming proposal. */
    OFFER_ACCEPT(HubTab.TRADE, true, Target.ROW, Request.CALL, false),
    /** Decline an incoming proposal. */
    OFFER_DECLINE(HubTab.TRADE, true, Target.ROW, Request.HUB, false),
    /** Cancel an outgoing proposal. */
    OFFER_CANCEL(HubTab.TRADE, true, Target.ROW, Request.HUB, false),
    /** Send a proposal. */
    OFFER_SEND(HubTab.TRADE, true, Target.OPTIONAL_ROW, Request.CALL, false),
    /** Pause or resume incoming requests. */
    OFFER_MUTE(HubTab.TRADE, false, Target.NONE, Request.NONE, false),
    /** Send a trade request. Takes no row. */
    TRADE_REQUEST(HubTab.TRADE, true, Target.NONE, Request.HUB, false),

    // --- Contracts ----------------------------------------------------------------
    /** Switch the contract sub-view. */
    JOBS_VIEW(HubTab.JOBS, false, Target.NONE, Request.NONE, false),
    /** Claim a contract. */
    JOB_CLAIM(HubTab.JOBS, true, Target.ROW, Request.HUB, false),
    /** Give a claimed contract back. */
    JOB_RELEASE(HubTab.JOBS, true, Target.ROW, Request.HUB, false),
    /** Fulfil a claimed contract. */
    JOB_FULFIL(HubTab.JOBS, true, Target.ROW, Request.HUB, false),
    /** Cancel your own posting. */
    JOB_CANCEL(HubTab.JOBS, true, Target.ROW, Request.HUB, false),
    /** Post a contract. */
    JOB_POST(HubTab.JOBS, true, Target.NONE, Request.HUB, false),

    // --- Auctions -----------------------------------------------------------------
    /** Switch the auction list's sub-view: all, your own, or the create form. */
    AUCTION_VIEW(HubTab.AUCTIONS, false, Target.NONE, Request.NONE, false),
    /** Bid on an auction. */
    AUCTION_BID(HubTab.AUCTIONS, true, Target.ROW, Request.HUB, false),
    /** Cancel an auction. */
    AUCTION_CANCEL(HubTab.AUCTIONS, true, Target.ROW, Request.HUB, false),
    /** List an item for auction. */
    AUCTION_CREATE(HubTab.AUCTIONS, true, Target.NONE, Request.HUB, true),

    // --- The stall block's Shop tab -----------------------------------------------
    /** Re-price a stall listing. */
    SHOP_PRICE(HubTab.SHOP, true, Target.ROW, Request.HUB, false),
    /** Open the selected stall row. */
    SHOP_OPEN(HubTab.SHOP, false, Target.ROW, Request.NONE, false),

    // --- Admin --------------------------------------------------------------------
    /** Switch the admin rail to another panel. */
    ADMIN_VIEW(HubTab.ADMIN, false, Target.NONE, Request.NONE, false),
    /** Step the simulation. */
    ADMIN_SIM_STEP(HubTab.ADMIN, true, Target.NONE, Request.HUB, false),
    /** Freeze or thaw the market. */
    ADMIN_MARKET_FREEZE(HubTab.ADMIN, false, Target.NONE, Request.HUB, false),
    /** Run the reload check. */
    ADMIN_RELOAD_CHECK(HubTab.ADMIN, false, Target.NONE, Request.NONE, false),
    /**
     * This one is listed in adminMutation even though it does not move value.
     */
    ADMIN_ACCEPT_FRESH(HubTab.ADMIN, false, Target.NONE, Request.HUB, false),
    /** Choose the player the admin panel targets. */
    ADMIN_TARGET(HubTab.ADMIN, false, Target.NONE, Request.NONE, false),
    /** Export a player's record. */
    ADMIN_EXPORT(HubTab.ADMIN, false, Target.ROW, Request.HUB, false),
    /** Erase a player's record. */
    ADMIN_ERASE(HubTab.ADMIN, false, Target.ROW, Request.HUB, false),
    /** Credit a player. */
    ADMIN_GRANT(HubTab.ADMIN, true, Target.ROW, Request.HUB, false),
    /** Debit a player. */
    ADMIN_TAKE(HubTab.ADMIN, true, Target.ROW, Request.HUB, false),
    /** Set a player's balance. */
    ADMIN_SET(HubTab.ADMIN, true, Target.ROW, Request.HUB, false),
    /**
     * Show one of the stall's listings on the map.
     */
    SHOP_MAP_LISTING(HubTab.SHOP, false, Target.ROW, Request.HUB, false);

    /**
     * Only OPEN_TAB and PAGE have a null tab, so adminOnly is false for them.
     */
    private final HubTab tab;
    private final boolean movesValue;
    private final Target target;
    private final Request request;
    /**
     * Only MARKET_SELL and AUCTION_CREATE set this.
     */
    private final boolean takesGoods;

    HubAction(HubTab tab, boolean movesValue, Target target, Request request, boolean takesGoods) {
        this.tab = tab;
        this.movesValue = movesValue;
        this.target = target;
        this.request = request;
        this.takesGoods = takesGoods;
    }

    /** True for the Admin tab's verbs. */
    public boolean adminOnly() { return tab == HubTab.ADMIN; }

    /** True for the admin verbs that change server state. */
    public boolean adminMutation() {
        // This list is explicit, not derived from movesValue. ADMIN_MARKET_FREEZE and
        // ADMIN_ACCEPT_FRESH are included with movesValue false. ADMIN_EXPORT and ADMIN_ERASE are
        // left out even though they use Request.HUB.
        return switch (this) {
            case ADMIN_SIM_STEP, ADMIN_MARKET_FREEZE, ADMIN_ACCEPT_FRESH,
                ADMIN_GRANT, ADMIN_TAKE, ADMIN_SET -> true;
            default -> false;
        };
    }

    /** Admin panel, carried as its ordinal. */
    public enum AdminView {
        SUPPLY,
        SIM,
        COMMODITIES,
        STOCKS,
        HOUSES,
        CHECK,
        HEALTH,
        PLAYER;

        public static AdminView byOrdinal(long ordinal) {
            AdminView[] all = values();
            // The bounds are checked before the cast to int, so a huge long cannot wrap into
            // range. For example, 7 gives PLAYER, while 8 and -1 give SUPPLY.
            return ordinal >= 0 && ordinal < all.length ? all[(int) ordinal] : SUPPLY;
        }
    }

    /** The tab this verb belongs to (null for OPEN_TAB and PAGE). */
    public HubTab tab() { return tab; }

    /** True when this verb moves value. */
    public boolean movesValue() { return movesValue; }

    /** Which row, if any, the verb targets. */
    public Target target() { return target; }

    /** How this verb is completed. */
    public Request request() { return request; }

    /** True when the verb takes goods from the player. */
    public boolean takesGoods() { return takesGoods; }

    /** How this verb is completed. */
    public enum Request {
        NONE,
        HUB,
        CALL
    }

    /** Which table row, if any, the verb targets. */
    public enum Target {
        /**
         * ROW verbs need a selected row. OPTIONAL_ROW is used only by MARKET_SELL_QUOTE,
         * MARKET_SELL and OFFER_SEND.
         */
        NONE,
        ROW,
        OPTIONAL_ROW
    }

    /** The Market mode, carried as its ordinal. */
    public enum MarketMode {
        BROWSE,
        VAULT;

        public static MarketMode byOrdinal(long ordinal) {
            // Only 1 maps to VAULT, and every other value, including 2 and negatives, gives
            // BROWSE. A third mode would need this line changed.
            return ordinal == 1 ? VAULT : BROWSE;
        }
    }

    /** The Investing sub-view, carried as its ordinal. */
    public enum InvestView {
        PRODUCTS,
        PORTFOLIO;

        public static InvestView byOrdinal(long ordinal) {
            // Only 1 maps to PORTFOLIO, and anything else gives PRODUCTS.
            return ordinal == 1 ? PORTFOLIO : PRODUCTS;
        }
    }

    /** Which inbox sub-view, carried as its ordinal. */
    public enum TradeView {
        INBOX,
        OUTBOX,
        SEND,
        DIRECT;

        public static TradeView byOrdinal(long ordinal) {
            TradeView[] all = values();
            // Out-of-range ordinals fall back to INBOX, e.g. 4 or -1.
            return ordinal >= 0 && ordinal < all.length ? all[(int) ordinal] : INBOX;
        }
    }

    /** Which contract sub-view, carried as its ordinal. */
    public enum JobsView {
        CONTRACTS,
        DELIVERIES,
        BOUNTIES,
        MINE,
        POST;

        public static JobsView byOrdinal(long ordinal) {
            JobsView[] all = values();
            // Out-of-range ordinals fall back to CONTRACTS, e.g. 5.
            return ordinal >= 0 && ordinal < all.length ? all[(int) ordinal] : CONTRACTS;
        }
    }

    /** Which auction list the screen shows, carried as its ordinal. */
    public enum AuctionsView {
        ALL,
        MINE,
        CREATE;

        public static AuctionsView byOrdinal(long ordinal) {
            AuctionsView[] all = values();
            // Out-of-range ordinals fall back to ALL, e.g. 3.
            return ordinal >= 0 && ordinal < all.length ? all[(int) ordinal] : ALL;
        }
    }

    /** Resolve the wire ordinal, null when out of range. */
    public static HubAction byOrdinal(int ordinal) {
        HubAction[] all = values();
        // This returns null rather than a default, unlike the sub-view lookups, so callers must
        // reject a null action. Because the wire carries ordinals, new verbs must be appended at
        // the end so existing numbers keep their meaning.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
    }
}
