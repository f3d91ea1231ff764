/*
 * Builds the fixed specimen pages that tab previews display, by passing hand-written sample views
 * to each panel's own builder (HubPages, InvestPages, TradePages, JobsPages, AuctionsPages,
 * ShopPages) and taking the resulting page. Tabs with several preview steps return a list in frame
 * order, where each frame comes from one private helper called with a different view, quote or
 * flag. Every method is static and holds no state, so each call builds new page objects. Strings
 * are translation keys or item ids, and every builder gets 0L as its second argument.
 */
package za.co.weldedor.neroeconomy.client.demo;

import java.util.List;
import java.util.UUID;

import za.co.weldedor.neroeconomy.hub.AuctionsPages;
import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.HubPages;
import za.co.weldedor.neroeconomy.hub.HubQuotes;
import za.co.weldedor.neroeconomy.hub.InvestPages;
import za.co.weldedor.neroeconomy.hub.JobsPages;
import za.co.weldedor.neroeconomy.hub.ShopPages;
import za.co.weldedor.neroeconomy.hub.TradePages;

/**
 * The specimen pages of the previews, built through each panel's own page
 * builder from fixed sample data.
 */
public final class DemoPages {
    /* Translation keys of the fictional sample players. */
    public static final String NAME_A = "gui.neroeconomy.hub.demo.name.a";
    public static final String NAME_B = "gui.neroeconomy.hub.demo.name.b";
    public static final String NAME_C = "gui.neroeconomy.hub.demo.name.c";

    /** The sample players, in frame order. */
    public static final List<String> NAMES = List.of(NAME_A, NAME_B, NAME_C);

    /** Other sample texts shown on the specimen pages. */
    public static final String SEARCH = "gui.neroeconomy.hub.demo.search";
    public static final String RULE_ITEM = "gui.neroeconomy.hub.demo.rule_item";
    public static final String COMPANY_A = "gui.neroeconomy.hub.demo.company.a";
    public static final String COMPANY_B = "gui.neroeconomy.hub.demo.company.b";
    public static final String COMPANY_INDEX = "gui.neroeconomy.hub.demo.company.index";
    public static final String BOND = "gui.neroeconomy.hub.demo.bond";

    /** Every sample translation key. */
    public static final List<String> KEYS = List.of(NAME_A, NAME_B, NAME_C, SEARCH, RULE_ITEM,
            COMPANY_A, COMPANY_B, COMPANY_INDEX, BOND);

    /** A fixed timestamp the sample history is dated from. */
    static final long SAMPLE_TIME = 1_925_024_400_000L;

    /**
     * MINUTE, HOUR and DAY are in milliseconds (60,000, 3,600,000 and 86,400,000). They are used
     * both as offsets from SAMPLE_TIME and as plain durations in order, trade, job and auction
     * lines.
     */
    private static final long MINUTE = 60_000L;
    /** Translation key prefix of transaction types. */
    private static final String TYPE = "command.neroeconomy.transaction_type.";
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 86_400_000L;

    /** An invest product's risk classifier. */
    private static final String RISKY = "invest.neroeconomy.risk.risky";
    private static final String STEADY = "invest.neroeconomy.risk.steady";
    private static final String INDEX = "invest.neroeconomy.risk.index";
    private static final String BOND_RISK = "invest.neroeconomy.risk.bond";

    /** The jobs contract classifiers. */
    private static final String JOB_TYPE = "command.neroeconomy.job_type.";
    /**
     * jobsBuilt appends "open" or "claimed" to this prefix, so only those two state keys are
     * produced here.
     */
    private static final String JOB_STATE = "command.neroeconomy.job_state.";

    private DemoPages() {
    }

    /**
     * Only the low bits vary, so id(n) gives the same UUID on every call and different UUIDs for
     * different n. Each page uses its own decade of n (21–24 orders, 31–33 trade, 41–43 jobs,
     * 51–53 auctions) so sample ids do not collide.
     */
    private static UUID id(long n) {
        return new UUID(59607223776L, n);
    }

    /** WALLET: a short history of income, a purchase, a fee and the starting balance. */
    static HubPage wallet() {
        // History lines run newest first: 50, 40, 40, 25 and 0 minutes after SAMPLE_TIME. The
        // purchase and its fee share one timestamp, and the starting-balance line uses the same
        // 1000 passed as the view's first value.
        return HubPages.wallet(new HubPages.WalletView(1000, 0, 0, 40, false, List.of(
                new HubPages.HistoryLine(TYPE + "market_payout", 120, true, SAMPLE_TIME + 50 * MINUTE),
                new HubPages.HistoryLine(TYPE + "market_purchase", 64, false, SAMPLE_TIME + 40 * MINUTE),
                new HubPages.HistoryLine(TYPE + "fee_market", 2, false, SAMPLE_TIME + 40 * MINUTE),
                new HubPages.HistoryLine(TYPE + "player_payment", 50, true, SAMPLE_TIME + 25 * MINUTE),
                new HubPages.HistoryLine(TYPE + "starting_balance", 1000, true, SAMPLE_TIME))), 0L).page();
    }

    /** VAULT: a few stored stacks. */
    static HubPage vault() {
        return HubPages.vault(new HubPages.VaultView(4, 54, List.of(
                new HubPages.VaultLine("minecraft:oak_log", 128, 0),
                new HubPages.VaultLine("minecraft:iron_pickaxe", 1, 1),
                new HubPages.VaultLine("minecraft:wheat", 64, 0),
                new HubPages.VaultLine("minecraft:cobblestone", 256, 0))), 0L).page();
    }

    /**
     * Only id, item, seller kind, bid and quantity vary between sample rows. Every other
     * MarketLine field is fixed ("" , 0, 0, -1, -1, false, false), so the market frames differ
     * only in these five values.
     */
    private static HubPages.MarketLine line(long id, String item, HubPages.SellerKind kind, long bid, long qty) {
        return new HubPages.MarketLine(id(id), item, kind, "", bid, qty, 0, 0, -1, -1, false, false);
    }

    /**
     * The total count is the list size, so the sample never claims unlisted rows. The quote key is
     * passed only with a quote, which means a null quote gives a plain browse or search frame with
     * no quote panel.
     */
    private static HubPage market(List<HubPages.MarketLine> lines, HubQuotes.Quote quote) {
        return HubPages.market(new HubPages.MarketView(HubAction.MarketMode.BROWSE, lines, lines.size(),
                List.of(), quote, quote == null ? null : HubAction.MARKET_QUOTE), 0L).page();
    }

    /** Lines for the wheat search. */
    private static List<HubPages.MarketLine> wheat() {
        // Both search frames call this, so frames two and three list identical rows and differ
        // only by the attached quote.
        return List.of(
                line(11, "minecraft:wheat", HubPages.SellerKind.PLAYER, 4, 128),
                line(12, "minecraft:wheat", HubPages.SellerKind.SHOP, 5, 300),
                line(13, "minecraft:wheat_seeds", HubPages.SellerKind.PLAYER, 1, 64));
    }

    /** MARKET's three steps: browse, search, then the search with a quote. */
    static List<HubPage> market() {
        HubPage browse = market(List.of(
                line(1, "minecraft:oak_log", HubPages.SellerKind.PLAYER, 6, 64),
                line(2, "minecraft:iron_ingot", HubPages.SellerKind.SHOP, 20, 32),
                line(3, "minecraft:bread", HubPages.SellerKind.PLAYER, 3, 40),
                line(4, "minecraft:cobblestone", HubPages.SellerKind.SHOP, 1, 500)), null);
        // Built once and attached to the third frame only.
        HubQuotes.Quote quote = HubQuotes.buy(4L, 4L, 128L, false, 16, 2.0d, true, true);
        return List.of(browse, market(wheat(), null), market(wheat(), quote));
    }

    /** ORDERS: one order of each kind. */
    static HubPage orders() {
        // Holds one line of each OrderKind, SELL, BUY, SHOP and RULE in that order. Only the RULE
        // line carries a status key and non-zero values in its last three fields.
        return HubPages.orders(new HubPages.OrdersView(List.of(
                new HubPages.OrderLine(HubPages.OrderKind.SELL, id(21), "minecraft:oak_log", "minecraft:oak_log",
                        false, false, false, "", 64, 6, 2 * DAY, 0, 0, 0),
                new HubPages.OrderLine(HubPages.OrderKind.BUY, id(22), "minecraft:wheat", "minecraft:wheat",
                        true, false, false, "", 128, 3, 384, DAY, 0, 0),
                new HubPages.OrderLine(HubPages.OrderKind.SHOP, id(23), "minecraft:cobblestone", "minecraft:cobblestone",
                        false, false, false, "", 200, 1, 0, 0, 0, 0),
                new HubPages.OrderLine(HubPages.OrderKind.RULE, id(24), "minecraft:bread", "minecraft:bread",
                        true, false, false, "message.neroeconomy.rule.status.running",
                        3, 8, 16, 40, 160, 360)),
                1, 5, 120, 5000, false), 0L).page();
    }

    private static List<InvestPages.ProductLine> products() {
        return List.of(
                new InvestPages.ProductLine("demo_a", COMPANY_A, RISKY, "", false, 1100, 1090, 120, 0),
                new InvestPages.ProductLine("demo_b", COMPANY_B, STEADY, "", false, 2500, 2490, -40, 150),
                new InvestPages.ProductLine("demo_index", COMPANY_INDEX, INDEX, "", true, 1000, 995, 20, 100));
    }

    private static List<InvestPages.BondTermLine> bonds() {
        return List.of(new InvestPages.BondTermLine("demo_30", BOND, BOND_RISK, 30, 300));
    }

    /** A deterministic wave: a price history needs a shape, not a seed. */
    private static long[] wave(int points, long base, long swing) {
        long[] out = new long[points];
        // (i * 7) % 11 steps through 0..10 once every 11 points, because 7 and 11 share no factor,
        // so the offset runs from -5 to 5 and the swing term from -swing to +swing. The + i adds a
        // slow rise. The multiply happens before the divide, so the fraction is not truncated
        // away. For wave(48, 1080, 20): i=0 gives 1080 - 20 + 0 = 1060, i=1 gives 7 - 5 = 2, 40 /
        // 5 = 8, so 1089, and i=2 gives 14 % 11 - 5 = -2, so 1074.
        for (int i = 0; i < points; i++) out[i] = base + swing * ((i * 7L) % 11 - 5) / 5 + i;
        return out;
    }

    private static HubPage invest(boolean demo, boolean picked, InvestPages.Quote quote) {
        // The picked product repeats demo_a and COMPANY_A from the first line of products(), so
        // the selection matches a listed row.
        InvestPages.Picked pick = picked ? new InvestPages.Picked("demo_a", COMPANY_A, RISKY, "", false, false) : null;
        // A chart exists only with a pick: 48 points around 1080 and 30 points around 1000 with a
        // wider swing.
        InvestPages.Chart chart = picked ? new InvestPages.Chart(wave(48, 1080, 20), wave(30, 1000, 60), -1, false) : null;
        // The outlook is tied to the quote, so it appears only on the quote frame.
        InvestPages.Outlook outlook = quote == null ? null : new InvestPages.Outlook(92, 101, 112, 7);
        // demo is passed in two positions and also chooses 10,000 rather than 0 for one field. The
        // practice frame therefore differs from the listing frame in all three.
        return InvestPages.build(new InvestPages.InvestView(demo, HubAction.InvestView.PRODUCTS, true,
                products(), bonds(), List.of(), List.of(), null, demo ? 10_000L : 0L, demo, pick, chart, quote,
                outlook), 0L).page();
    }

    /** INVEST's steps: the listing, a company's chart, the chart with a quote, then practice mode. */
    static List<HubPage> invest() {
        // One quote object is shared. invest() uses it only for the third frame.
        InvestPages.Quote quote = new InvestPages.Quote(HubAction.INVEST_QUOTE, true, "", 100, 9, 1100, 99, 1, 100,
                0, 0, 0, 0, 0, 0, 0, false);
        // There are four frames: listing, picked company with chart, chart with quote, and then
        // the practice listing with nothing picked.
        return List.of(invest(false, false, null), invest(false, true, null), invest(false, true, quote),
                // The practice variant: same panels with practice money.
                invest(true, false, null));
    }

    private static HubPage trade(HubAction.TradeView view) {
        // Two incoming offers and one outgoing offer. The second incoming offer has an empty first
        // item and a filled second item, the reverse of the other two.
        List<TradePages.OfferLine> incoming = List.of(
                new TradePages.OfferLine(id(31), "minecraft:oak_log", 32, 1, 0, "", 0, 40, 20 * HOUR),
                new TradePages.OfferLine(id(32), "", 0, 0, 25, "minecraft:wheat", 16, 0, 6 * HOUR));
        List<TradePages.OfferLine> outgoing = List.of(
                new TradePages.OfferLine(id(33), "minecraft:cobblestone", 64, 1, 0, "", 0, 10, 12 * HOUR));
        List<HubPages.VaultLine> lines = List.of(
                new HubPages.VaultLine("minecraft:oak_log", 128, 0),
                new HubPages.VaultLine("minecraft:wheat", 64, 0),
                new HubPages.VaultLine("minecraft:cobblestone", 256, 0));
        // All three trade frames share these offers and vault lines, so only the view differs
        // between them.
        return TradePages.build(new TradePages.TradeView(view, incoming, outgoing, lines, false,
                10, 16, 200, 24), 0L).page();
    }

    /** TRADE's three steps: the inbox, sending, then a direct trade. */
    static List<HubPage> trade() {
        return List.of(trade(HubAction.TradeView.INBOX), trade(HubAction.TradeView.SEND),
                trade(HubAction.TradeView.DIRECT));
    }

    /** A jobs page for {@code view}; the first contract is claimed when {@code delivering}. */
    private static HubPages.Built jobsBuilt(HubAction.JobsView view, boolean delivering) {
        // Only the first contract reacts to delivering: its state key switches from open to
        // claimed and its second flag follows delivering. The other two contracts stay open in
        // every frame.
        List<JobsPages.JobLine> jobs = List.of(
                new JobsPages.JobLine(id(41), JOB_TYPE + "contract", "minecraft:wheat", "minecraft:wheat",
                        true, "", JOB_STATE + (delivering ? "claimed" : "open"), 64, 200, 2 * DAY, false, delivering,
                        "", 0, 0, 0),
                new JobsPages.JobLine(id(42), JOB_TYPE + "contract", "minecraft:iron_ingot", "minecraft:iron_ingot",
                        true, "", JOB_STATE + "open", 32, 400, DAY, false, false, "", 0, 0, 0),
                new JobsPages.JobLine(id(43), JOB_TYPE + "contract", "minecraft:bread", "minecraft:bread",
                        true, "", JOB_STATE + "open", 20, 90, 5 * HOUR, false, false, "", 0, 0, 0));
        // The POST view gets an empty contract list, so the posting frame shows none of the sample
        // contracts.
        return JobsPages.build(new JobsPages.JobsView(view, view == HubAction.JobsView.POST ? List.of() : jobs,
                1, 5, 48, false, "minecraft:overworld", 100, 64, -200), 0L);
    }

    static List<HubPage> jobs() {
        // The frames are the open contracts, the same list with the first contract claimed, and
        // then the posting view.
        return List.of(jobsBuilt(HubAction.JobsView.CONTRACTS, false).page(),
                jobsBuilt(HubAction.JobsView.CONTRACTS, true).page(),
                jobsBuilt(HubAction.JobsView.POST, false).page());
    }

    private static HubPage auctions(HubAction.AuctionsView view) {
        // Three lots with ids 51–53. Only the saddle has the second flag set, and the emerald has
        // 0 in the value that is non-zero for the others.
        List<AuctionsPages.AuctionLine> lots = List.of(
                new AuctionsPages.AuctionLine(id(51), "minecraft:diamond_pickaxe", 1, "", 300, 315,
                        3 * HOUR, false, false, false),
                new AuctionsPages.AuctionLine(id(52), "minecraft:emerald", 16, "", 0, 50, DAY, false, false, false),
                new AuctionsPages.AuctionLine(id(53), "minecraft:saddle", 1, "", 120, 126,
                        40L * MINUTE, false, true, false));
        // As with jobs, the CREATE view is given an empty lot list.
        return AuctionsPages.build(new AuctionsPages.AuctionsView(view,
                view == HubAction.AuctionsView.CREATE ? List.of() : lots, 500, 5, 0, 3, false), 0L).page();
    }

    static List<HubPage> auctions() {
        // The frames are the full listing, then the creation view.
        return List.of(auctions(HubAction.AuctionsView.ALL), auctions(HubAction.AuctionsView.CREATE));
    }

    /** SHOP: a few shop lines, one without an item. */
    static HubPage shop() {
        // The third line has an empty item id and no active flags in the first position, giving
        // the page one entry without an item. The first two lines differ in both trailing
        // booleans.
        return ShopPages.build(new ShopPages.ShopView(List.of(
                new ShopPages.ShopLine("demo|1", "minecraft:bread", "minecraft:overworld",
                        100, 64, -200, 48, 3, 0, true, true),
                new ShopPages.ShopLine("demo|2", "minecraft:torch", "minecraft:overworld",
                        340, 70, 15, 120, 1, 25, false, false),
                new ShopPages.ShopLine("demo|3", "", "minecraft:overworld",
                        -50, 63, 80, 0, 0, 2, false, true)), 30), 0L).page();
    }
}
