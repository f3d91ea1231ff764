/*
 * Declares the economy's tunable settings as one schema of named, typed entries. Each entry is a
 * static final ConfigValue handle built by a ConfigSchema factory call. The call takes a key and a
 * default, then a lower and upper bound for numeric entries, a trailing flag and a description.
 * All handles are created during class initialisation, in declaration order, by adding to the
 * single SCHEMA instance, and other code reads settings through them. init passes the finished
 * schema to ConfigManager.register. Several bounds are chosen so that paired settings cannot
 * contradict each other.
 */
package za.co.weldedor.neroeconomy.config;

import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.config.ConfigSchema;
import za.co.weldedor.nerolandcore.config.ConfigValue;

/**
 * Server-authoritative NeroEconomy settings.
 *
 * Every numeric setting is registered and clamped to a range.
 */
public final class EconomyConfig {
    /**
     * SCHEMA must stay above every ConfigValue field, because static initialisers run top to
     * bottom. A field placed above it would call a method on a null SCHEMA, and class
     * initialisation would fail with a NullPointerException.
     */
    public static final ConfigSchema SCHEMA = ConfigSchema.create("neroeconomy",
            "NeroEconomy server-authoritative configuration.");

    /** Upper bound of startingBalance, in credits. */
    public static final long MAX_STARTING_BALANCE = 1_000_000L;

    /**
     * Accepts 0 up to MAX_STARTING_BALANCE, so an administrator can set the opening grant to
     * nothing. The 100 after the key is the default, inside that range.
     */
    public static final ConfigValue<Long> STARTING_BALANCE =
            SCHEMA.longRange("startingBalance", 100L, 0L, MAX_STARTING_BALANCE, true,
                    "Credits paid from the Reserve when a player account is first opened; less, or nothing, "
                            + "when the Reserve cannot cover it.");
    /**
     * The ceiling of 10_080 minutes is 7 × 24 × 60, seven days. jobClaimTimeoutMinutes and
     * shareHoldMinutes use the same ceiling. The default is 30 minutes.
     */
    public static final ConfigValue<Integer> STARTING_BALANCE_VEST_MINUTES =
            SCHEMA.intRange("startingBalanceVestMinutes", 30, 0, 10_080, true,
                    "Play time, in minutes, before a starting balance can be paid, offered or bid to another "
                            + "player. Until then it only pays fees and system counterparties. 0 turns the lock off.");
    /**
     * 3650 is ten 365-day years. The retention period and maxTransactionRecords are separate
     * bounds on the audit log, and both accept 0.
     */
    public static final ConfigValue<Integer> TRANSACTION_RETENTION_DAYS =
            SCHEMA.intRange("transactionRetentionDays", 90, 0, 3650, true,
                    "Audit retention in days; 0 keeps no records.");
    /**
     * The int range tops out at 1,000,000, a hundred times the default of 10,000.
     */
    public static final ConfigValue<Integer> MAX_TRANSACTION_RECORDS =
            SCHEMA.intRange("maxTransactionRecords", 10_000, 0, 1_000_000, true,
                    "Hard server-wide audit record bound.");
    /**
     * The floor is 1, not 0 as for the two audit bounds above, so this value is never zero. Its
     * ceiling of 1,000 is a tenth of the default maxTransactionRecords.
     */
    public static final ConfigValue<Integer> HISTORY_LIMIT_PER_PLAYER =
            SCHEMA.intRange("historyLimitPerPlayer", 100, 1, 1_000, true,
                    "Maximum records returned to one player.");
    /**
     * bool entries take the key, a default and the same trailing flag the ranged entries pass,
     * with no bounds.
     */
    public static final ConfigValue<Boolean> ADMIN_MUTATIONS_ENABLED =
            SCHEMA.bool("adminMutationsEnabled", true, true,
                    "Allow the permission-level-3 grant/take/set commands, accepting a fresh start for a frozen economy, and the admin gallery.");
    /**
     * The maximum multiplier's range starts at exactly 1.0, where minPriceMultiplier's range ends.
     * So the accepted minimum can never exceed the accepted maximum, and a multiplier of 1.0
     * always lies between them.
     */
    public static final ConfigValue<Double> MAX_PRICE_MULTIPLIER =
            SCHEMA.doubleRange("maxPriceMultiplier", 4.0D, 1.0D, 100.0D, true,
                    "Maximum market-shock multiplier after all modifiers.");
    /**
     * The defaults 0.25 and 4.0 are reciprocals, so the deepest fall and the highest rise are both
     * a factor of 4. For example, a price of 100 stays between 25 and 400.
     */
    public static final ConfigValue<Double> MIN_PRICE_MULTIPLIER =
            SCHEMA.doubleRange("minPriceMultiplier", 0.25D, 0.01D, 1.0D, true,
                    "Minimum market-shock multiplier after all modifiers.");
    /**
     * Unlike the entries named Percent, this is a fraction in 0 to 1, so the default 0.05 means 5
     * percent. Around a quote of 200 it gives a window of 190 to 210.
     */
    public static final ConfigValue<Double> EXECUTION_PRICE_TOLERANCE =
            SCHEMA.doubleRange("executionPriceTolerance", 0.05D, 0.0D, 1.0D, true,
                    "Symmetric quote-to-execution tolerance kept for API callers of executionPriceAccepted. "
                            + "Purchases ignore it: a buyer is never charged above the confirmed price.");
    /**
     * 720 hours is 30 days, and the default of 48 hours is two days. offerDurationHours uses the
     * same 1 to 720 range.
     */
    public static final ConfigValue<Integer> DEFAULT_LISTING_DURATION_HOURS =
            SCHEMA.intRange("defaultListingDurationHours", 48, 1, 720, true,
                    "Default market offer lifetime.");
    /**
     * 3600 seconds is one hour. 0 is accepted, giving no extension window.
     */
    public static final ConfigValue<Integer> AUCTION_ANTI_SNIPE_SECONDS =
            SCHEMA.intRange("auctionAntiSnipeSeconds", 60, 0, 3600, true,
                    "Late-bid auction extension window.");
    /**
     * An integer percentage. At the default of 5, a standing bid of 200 needs a bid of at least
     * 210. At 0 only the one-credit step the description names is left.
     */
    public static final ConfigValue<Integer> AUCTION_MIN_INCREMENT_PERCENT =
            SCHEMA.intRange("auctionMinIncrementPercent", 5, 0, 100, true,
                    "A bid must beat the standing bid by at least this percentage, and always by 1 credit.");

    /**
     * The default of 120 minutes is two hours, and the 10_080 ceiling is seven days, as for the
     * vest lock.
     */
    public static final ConfigValue<Integer> JOB_CLAIM_TIMEOUT_MINUTES =
            SCHEMA.intRange("jobClaimTimeoutMinutes", 120, 0, 10_080, true,
                    "A claimed job reopens after this long without fulfilment; 0 never releases a claim.");
    /**
     * Shares its 0 to 3650 day range with transactionRetentionDays.
     */
    public static final ConfigValue<Integer> SHOP_LISTING_MAX_IDLE_DAYS =
            SCHEMA.intRange("shopListingMaxIdleDays", 90, 0, 3650, true,
                    "A shop listing with no owner interaction and no sale for this long expires into the "
                            + "owner's vault; 0 never expires one.");
    /**
     * Like the three per-player caps after it, this accepts 0. The description gives 0 the meaning
     * of refusing new entries rather than removing the limit.
     */
    public static final ConfigValue<Integer> MAX_LISTINGS_PER_PLAYER =
            SCHEMA.intRange("maxListingsPerPlayer", 64, 0, 1024, true,
                    "Market Board sell listings one account may have open; 0 refuses new ones. Player Shop "
                            + "listings are bounded by placed shops and are not counted.");
    /**
     * The default of 32 is half the sell-listing default of 64.
     */
    public static final ConfigValue<Integer> MAX_BUY_OFFERS_PER_PLAYER =
            SCHEMA.intRange("maxBuyOffersPerPlayer", 32, 0, 1024, true,
                    "Standing buy offers one account may have open; 0 refuses new ones.");
    /**
     * The ceiling is 256, a quarter of the 1024 allowed for listings and buy offers.
     */
    public static final ConfigValue<Integer> MAX_JOBS_PER_PLAYER =
            SCHEMA.intRange("maxJobsPerPlayer", 16, 0, 256, true,
                    "Unsettled contracts, deliveries and bounties one account may have posted; 0 refuses new ones.");
    /**
     * The lowest default of the per-player caps, with the same 0 to 256 range as jobs.
     */
    public static final ConfigValue<Integer> MAX_AUCTIONS_PER_PLAYER =
            SCHEMA.intRange("maxAuctionsPerPlayer", 8, 0, 256, true,
                    "Running auctions one account may have; 0 refuses new ones.");
    /**
     * The floor is 16, so unlike the caps above this can never be 0. Its range of 16 to 4096
     * overlaps vaultStacks (9 to 54) only from 16 to 54. At the defaults, 256 against 54, the
     * smaller value is 54.
     */
    public static final ConfigValue<Integer> MAX_CLAIM_STACKS_PER_PLAYER =
            SCHEMA.intRange("maxClaimStacksPerPlayer", 256, 16, 4096, true,
                    "Stacks one account's vault may hold before purchases, bids, fills and cancels that would "
                            + "deliver more to it are refused. The smaller of this and vaultStacks applies, so "
                            + "it only matters when set below vaultStacks. Refunds and expiry always book.");

    /**
     * 9 to 54 is one to six rows of nine. As an example of the rounding the description names, a
     * setting of 30 becomes 27, three whole rows. The default of 54 is the full six rows and also
     * the top of the range.
     */
    public static final ConfigValue<Integer> VAULT_STACKS =
            SCHEMA.intRange("vaultStacks", 54, 9, 54, true,
                    "Stacks a player may keep in their vault, in whole rows of nine (a value in between is "
                            + "rounded down). Goods bought while away, refunds and expired listings are "
                            + "delivered there. Refunds and expiry always book, even past this; deposits and "
                            + "purchases to the vault are then refused until it is back under it.");

    /**
     * At the default of 10 there are 6 steps per hour and 144 per 1440-minute economy day. The
     * ceiling of 1440 makes one step a whole day.
     */
    public static final ConfigValue<Integer> SIM_STEP_MINUTES =
            SCHEMA.intRange("simStepMinutes", 10, 1, 1440, true,
                    "Length of one simulation step, in minutes of economy time. The economy advances in these "
                            + "steps whether or not anyone is online; it never follows game ticks, the day/night "
                            + "cycle, /tick, /time or sleeping.");
    /**
     * At the defaults, 72 hours of 6 steps each caps the replay at 432 steps. With simStepMinutes
     * at 1440 the same 72 hours is only 3 steps, so the two settings together set the replay
     * length.
     */
    public static final ConfigValue<Integer> SIM_CATCH_UP_MAX_HOURS =
            SCHEMA.intRange("simCatchUpMaxHours", 72, 1, 720, true,
                    "After a pause or a shutdown the missed steps are replayed, a few per tick. At most this "
                            + "many hours' worth are replayed; anything older is skipped.");
    /**
     * Default true. The description lists the housekeeping that still runs at false.
     */
    public static final ConfigValue<Boolean> AUTONOMOUS_ECONOMY =
            SCHEMA.bool("autonomousEconomy", true, true,
                    "Run the parts of the simulation that act in the market on their own (Merchant Houses, the "
                            + "exchange, system jobs). false leaves only housekeeping: the Reserve top-up, the "
                            + "day roll-over and expiry.");
    /**
     * The floor of 2 keeps the fallback spread above zero. At the default of 10, a reference price
     * of 100 gives a selling price of 110 and a buying price of 90.
     */
    public static final ConfigValue<Double> COMMODITY_SPREAD_PERCENT =
            SCHEMA.doubleRange("commoditySpreadPercent", 10.0D, 2.0D, 75.0D, true,
                    "How far above a commodity's reference price the Merchant Houses sell it and how far below "
                            + "they buy it, as a percentage, for a commodity whose data file gives no "
                            + "spread_percent. Applies from the next data-pack reload.");
    /**
     * An integer from 1 to 6 recipes deep, default 3.
     */
    public static final ConfigValue<Integer> ARBITRAGE_GUARD_DEPTH =
            SCHEMA.intRange("arbitrageGuardDepth", 3, 1, 6, true,
                    "How many recipes long a chain the arbitrage guard follows when it checks that goods bought "
                            + "from the Merchant Houses cannot be crafted and sold back to them at a profit.");
    /**
     * Measured against the data-file price, not the current one. A data price of 200 at the
     * default of 1 percent moves at most 2 credits per step. 144 steps could add up to 288, but
     * referenceDriftDayPercent caps a day at 20.
     */
    public static final ConfigValue<Double> REFERENCE_DRIFT_STEP_PERCENT =
            SCHEMA.doubleRange("referenceDriftStepPercent", 1.0D, 0.0D, 10.0D, true,
                    "The most a commodity's reference price may move toward what players pay each other in one "
                            + "simulation step, as a percentage of the reference price in its data file. 0 keeps "
                            + "every reference price where the data puts it.");
    /**
     * The minimum band ranges 1 to 100 and the maximum band ranges 100 to 1000. They meet at 100,
     * so the band always contains the data-file price.
     */
    public static final ConfigValue<Double> REFERENCE_BAND_MIN_PERCENT =
            SCHEMA.doubleRange("referenceBandMinPercent", 50.0D, 1.0D, 100.0D, true,
                    "The lowest a commodity's reference price may drift to, as a percentage of the "
                            + "reference price in its data file.");
    /**
     * At the defaults of 50 and 200, a data price of 200 may drift from 100 up to 400.
     */
    public static final ConfigValue<Double> REFERENCE_BAND_MAX_PERCENT =
            SCHEMA.doubleRange("referenceBandMaxPercent", 200.0D, 100.0D, 1000.0D, true,
                    "The highest a commodity's reference price may drift to, as a percentage of the "
                            + "reference price in its data file.");
    /**
     * A long from 0 to 1,000,000,000. The default of 16 credits filters out small sales.
     */
    public static final ConfigValue<Long> REFERENCE_MIN_TRADE_VALUE =
            SCHEMA.longRange("referenceMinTradeValue", 16L, 0L, 1_000_000_000L, true,
                    "A sale between two players worth less than this many credits does not count toward "
                            + "reference prices.");
    /**
     * 0 is accepted and counts no trades at all. The default is 2000 credits per account per day.
     */
    public static final ConfigValue<Long> REFERENCE_ACCOUNT_DAILY_CAP =
            SCHEMA.longRange("referenceAccountDailyCap", 2000L, 0L, 1_000_000_000L, true,
                    "Credits of one player account's sales and purchases with other players that count "
                            + "toward reference prices per economy day, so a few accounts trading with each "
                            + "other cannot move a price far. 0 counts none.");
    /**
     * The floor of 1 keeps at least one pair required. The default of 3 also sets the rank used to
     * limit any single pair's weight.
     */
    public static final ConfigValue<Integer> REFERENCE_MIN_PAIRS =
            SCHEMA.intRange("referenceMinPairs", 3, 1, 64, true,
                    "How many different pairs of players must have traded a commodity with each other since "
                            + "the last simulation step before its reference price moves at all, so two "
                            + "accounts trading with each other cannot move it. No one pair counts for more "
                            + "than the pair that ranks this many places from the top.");
    /**
     * A data price of 200 at the default of 10 percent may move at most 20 either way from the
     * day's opening reference. For example, from an opening of 210 it may reach 190 to 230.
     */
    public static final ConfigValue<Double> REFERENCE_DRIFT_DAY_PERCENT =
            SCHEMA.doubleRange("referenceDriftDayPercent", 10.0D, 0.0D, 100.0D, true,
                    "The most a commodity's reference price may move in one economy day, up or down from "
                            + "where the day began, as a percentage of the reference price in its data file. "
                            + "0 keeps every reference price where the day began.");

    /**
     * 0 to 64 per day across the server, not per House.
     */
    public static final ConfigValue<Integer> NPC_AUCTIONS_PER_DAY =
            SCHEMA.intRange("npcAuctionsPerDay", 4, 0, 64, true,
                    "Auctions the Merchant Houses start from their own stock per economy day, server-wide: "
                            + "a few rare or valuable goods, or a bundle of a staple. 0 switches them off.");
    /**
     * The 168-hour ceiling is seven days, matching houseJobHours.
     */
    public static final ConfigValue<Integer> NPC_AUCTION_HOURS =
            SCHEMA.intRange("npcAuctionHours", 24, 1, 168, true,
                    "How long, in hours of economy time, an auction a Merchant House starts runs.");
    /**
     * At the default of 15, a House buying price of 100 gives a job payout of 115, drawn within
     * the daily system-job cap.
     */
    public static final ConfigValue<Double> HOUSE_JOB_PREMIUM_PERCENT =
            SCHEMA.doubleRange("houseJobPremiumPercent", 15.0D, 0.0D, 100.0D, true,
                    "What a Merchant House's contract or delivery job pays above the House's current "
                            + "buying price for the goods, as a percentage. The payout comes from the "
                            + "Reserve within systemJobDailyPayoutCap.");
    /**
     * The ceiling of 8 bounds House jobs per House, and 0 disables them.
     */
    public static final ConfigValue<Integer> HOUSE_JOBS_PER_HOUSE =
            SCHEMA.intRange("houseJobsPerHouse", 2, 0, 8, true,
                    "Open contract and delivery jobs one Merchant House may have for goods it is short of; "
                            + "0 switches House jobs off.");
    /**
     * Shared by House jobs and server bounties: 1 to 168 hours, default 24.
     */
    public static final ConfigValue<Integer> HOUSE_JOB_HOURS =
            SCHEMA.intRange("houseJobHours", 24, 1, 168, true,
                    "How long, in hours of economy time, a Merchant House's job or a server bounty stays "
                            + "open. An expired one returns its payout to the Reserve.");
    /**
     * Serves as both the daily posting count and the most open at once, from 0 to 32.
     */
    public static final ConfigValue<Integer> SYSTEM_BOUNTIES_PER_DAY =
            SCHEMA.intRange("systemBountiesPerDay", 2, 0, 32, true,
                    "Server-funded bounties on hostile mobs (listed in the bounty data files) posted per "
                            + "economy day, and the most open at once. Mob farms complete any kill bounty, "
                            + "so keep this small; 0 switches them off.");

    /**
     * Default false, and limited by its description to development environments.
     */
    public static final ConfigValue<Boolean> DEBUG_FAST_SIM =
            SCHEMA.bool("debugFastSim", false, true,
                    "Development only: one simulation step per second of real time. Ignored, with a warning "
                            + "in the log, outside a development environment.");

    /**
     * The default of 8192 bytes is 8 KiB. The range runs from 256 bytes to 1,048,576, which is
     * 2^20 bytes or 1 MiB.
     */
    public static final ConfigValue<Integer> MAX_STACK_DATA_BYTES =
            SCHEMA.intRange("maxStackDataBytes", 8192, 256, 1_048_576, true,
                    "Largest encoded size, in bytes of NBT, of a stack that may be listed, auctioned or put "
                            + "in a shop.");
    /**
     * The floor of 1 keeps the chip value above zero. At the default of 100, the tapering in the
     * description pays 100, 80, 60, 40 and 20, 300 in all for one account's five chips at the
     * default limit.
     */
    public static final ConfigValue<Long> CREDIT_CHIP_VALUE =
            SCHEMA.longRange("creditChipValue", 100L, 1L, 1_000_000_000L, true,
                    "Credits the Reserve pays for an account's first Credit Chip of the economy day. "
                            + "Each further chip that day pays less: 80, 60, 40, then 20 percent of this.");
    /**
     * 0 disables redemption. The ceiling is 1000 chips per account per day.
     */
    public static final ConfigValue<Integer> CREDIT_CHIP_DAILY_LIMIT =
            SCHEMA.intRange("creditChipDailyLimit", 5, 0, 1000, true,
                    "Credit chips one account may redeem per economy day; 0 disables redemption.");
    /**
     * At the default of 3000, ten accounts each redeeming five chips for 300 exhaust the day's
     * budget.
     */
    public static final ConfigValue<Long> CREDIT_CHIP_DAILY_BUDGET =
            SCHEMA.longRange("creditChipDailyBudget", 3000L, 0L, 1_000_000_000L, true,
                    "Credits the Reserve pays for Credit Chips per economy day, all accounts together, on "
                            + "top of creditChipDailyLimit per account. A chip refused because it is spent is "
                            + "kept. 0 stops chip payouts.");

    /**
     * Default true. At false every new server-funded job is refused.
     */
    public static final ConfigValue<Boolean> SYSTEM_JOBS_ENABLED =
            SCHEMA.bool("systemJobsEnabled", true, true,
                    "Allow server-funded jobs, whose payouts come out of the Reserve; false refuses every new one.");
    /**
     * Moved into escrow at posting time, so the cap counts payouts when jobs are posted, not when
     * they are paid.
     */
    public static final ConfigValue<Long> SYSTEM_JOB_DAILY_PAYOUT_CAP =
            SCHEMA.longRange("systemJobDailyPayoutCap", 5000L, 0L, 1_000_000_000L, true,
                    "Total payout of the server-funded jobs that may be posted per economy day. "
                            + "The payout is moved from the Reserve into escrow when the job is posted.");

    /**
     * The ceiling of 1_000_000_000_000 is above Integer.MAX_VALUE (2,147,483,647), which is why
     * this and the other Reserve amounts are Long entries.
     */
    public static final ConfigValue<Long> RESERVE_INITIAL =
            SCHEMA.longRange("reserveInitial", 250_000L, 0L, 1_000_000_000_000L, true,
                    "Credits minted into the Reserve once, when a world's economy is first created or migrated.");
    /**
     * At the defaults, minting alone takes (2,000,000 − 250,000) / 5000 = 350 economy days to lift
     * the Reserve from reserveInitial to reserveCap.
     */
    public static final ConfigValue<Long> RESERVE_DAILY_MINT =
            SCHEMA.longRange("reserveDailyMint", 5_000L, 0L, 1_000_000_000L, true,
                    "Credits minted into the Reserve once per economy day; skipped while the Reserve is at "
                            + "or above reserveCap. At most three missed days are made up.");
    /**
     * Same 0 to 10^12 range as reserveInitial, default 2,000,000.
     */
    public static final ConfigValue<Long> RESERVE_CAP =
            SCHEMA.longRange("reserveCap", 2_000_000L, 0L, 1_000_000_000_000L, true,
                    "The daily top-up stops when the Reserve holds this much; fees may still take it higher.");

    /**
     * A long from 0 to 1,000,000,000, default 20,000 per economy day.
     */
    public static final ConfigValue<Long> NPC_DAILY_BUDGET =
            SCHEMA.longRange("npcDailyBudget", 20_000L, 0L, 1_000_000_000L, true,
                    "Most the Merchant Houses may pay out to players per economy day.");
    /**
     * At the default of 15,000 it sits below the House budget of 20,000.
     */
    public static final ConfigValue<Long> EXCHANGE_DAILY_BUDGET =
            SCHEMA.longRange("exchangeDailyBudget", 15_000L, 0L, 1_000_000_000L, true,
                    "Most the exchange may pay in gains, dividends and newly reserved bond interest per "
                            + "economy day.");
    /**
     * The total across all other mods. Its default of 5000 is twice the per-caller default, so two
     * callers at their own limits use it up.
     */
    public static final ConfigValue<Long> SIBLING_DAILY_BUDGET =
            SCHEMA.longRange("siblingDailyBudget", 5000L, 0L, 1_000_000_000L, true,
                    "Most that other mods together may draw from the Reserve per economy day: payouts "
                            + "through the cross-mod API and deposits made without a reason of their own. A "
                            + "payout past it is refused.");
    /**
     * Applies to a mod without an entry in siblingCallerBudgets, and is still bounded by
     * siblingDailyBudget.
     */
    public static final ConfigValue<Long> SIBLING_CALLER_DAILY_BUDGET =
            SCHEMA.longRange("siblingCallerDailyBudget", 2500L, 0L, 1_000_000_000L, true,
                    "Most one other mod may pay out through the cross-mod API per economy day, unless "
                            + "siblingCallerBudgets names it. siblingDailyBudget still caps all of them together.");
    /**
     * A string entry with no bounds. Its modid=amount list is free text at this level.
     */
    public static final ConfigValue<String> SIBLING_CALLER_BUDGETS =
            SCHEMA.string("siblingCallerBudgets", "", true,
                    "Per-mod daily payout limits that replace siblingCallerDailyBudget, as a comma-separated "
                            + "list of modid=amount, for example neroquests=3000,nerocolonies=1500.");
    /**
     * The default of 2000 per player is less than the 5000 total for all mods.
     */
    public static final ConfigValue<Long> SIBLING_PER_PLAYER_DAILY_CAP =
            SCHEMA.longRange("siblingPerPlayerDailyCap", 2000L, 0L, 1_000_000_000L, true,
                    "Most all other mods together may pay one player through the cross-mod API per economy "
                            + "day; 0 turns the cap off and keeps no per-player count.");
    /**
     * The floor of 1 keeps the single-payout limit above zero. The default of 1000 is below the
     * per-player daily default of 2000.
     */
    public static final ConfigValue<Long> SIBLING_MAX_SINGLE_PAYOUT =
            SCHEMA.longRange("siblingMaxSinglePayout", 1000L, 1L, 1_000_000_000L, true,
                    "Largest single payout another mod may make through the cross-mod API.");
    /**
     * At the default of 5, a transfer of 100 costs the payee 5 credits, and the payee receives 95.
     */
    public static final ConfigValue<Double> SIBLING_TRANSFER_FEE_PERCENT =
            SCHEMA.doubleRange("siblingTransferFeePercent", 5.0D, 0.0D, 50.0D, true,
                    "Fee on a player-to-player transfer another mod makes through the cross-mod API, taken "
                            + "from what the payee receives, rounded up and at least 1 credit; 0 charges "
                            + "nothing. Paid to the Reserve.");
    /**
     * The default of 25,000 is a tenth of the default reserveInitial of 250,000.
     */
    public static final ConfigValue<Long> RESERVE_ALERT_LOW =
            SCHEMA.longRange("reserveAlertLow", 25_000L, 0L, 1_000_000_000_000L, true,
                    "Reserve level other mods are told about through Core (neroeconomy:reserve): once when "
                            + "it falls below this, once when it recovers.");
    /**
     * A string with no range arguments, so the list of band percentages takes whatever text is
     * configured.
     */
    public static final ConfigValue<String> SECTOR_BANDS =
            SCHEMA.string("sectorBands", "5,10", true,
                    "Percent moves from a sector's day open that other mods are told about through Core "
                            + "(neroeconomy:sector_index), as a comma-separated list, for example 5,10.");
    /**
     * A string of mod ids, with no bounds applied here.
     */
    public static final ConfigValue<String> SHOCK_SOURCES =
            SCHEMA.string("shockSources", "neroevents", true,
                    "Mods whose market-shock requests through Core (<modid>:market_shock_request) are "
                            + "applied, as a comma-separated list of mod ids. Empty hears none.");
    /**
     * The ceiling of 43200 minutes is 30 days, and the default of 1440 is one day.
     */
    public static final ConfigValue<Integer> SHOCK_MAX_MINUTES =
            SCHEMA.intRange("shockMaxMinutes", 1440, 1, 43200, true,
                    "Longest market shock another mod may request, in economy-minutes.");
    /**
     * 0 is accepted, which allows no active shocks. The ceiling is 4096.
     */
    public static final ConfigValue<Integer> MAX_ACTIVE_SHOCKS =
            SCHEMA.intRange("maxActiveShocks", 64, 0, 4096, true,
                    "Most market shocks requested by other mods that may be active at once.");

    /**
     * At the default of 2, a sale of 150 costs the seller 3 credits, leaving 147.
     */
    public static final ConfigValue<Double> MARKET_FEE_PERCENT =
            SCHEMA.doubleRange("marketFeePercent", 2.0D, 0.0D, 50.0D, true,
                    "Fee on the seller's proceeds of every Market Board sale, shop sale and filled buy "
                            + "offer, rounded up and at least 1 credit; 0 charges nothing. Paid to the Reserve.");
    /**
     * A flat long of 0 to 1000 credits, not a percentage like the fees around it.
     */
    public static final ConfigValue<Long> LISTING_FEE =
            SCHEMA.longRange("listingFee", 1L, 0L, 1000L, true,
                    "Flat fee for posting a Market Board listing or a buy offer; not refunded. Paid to the Reserve.");
    /**
     * At the default of 5, a winning bid of 400 costs the seller 20.
     */
    public static final ConfigValue<Double> AUCTION_FEE_PERCENT =
            SCHEMA.doubleRange("auctionFeePercent", 5.0D, 0.0D, 50.0D, true,
                    "Fee on the winning bid, taken from the seller's proceeds, rounded up and at least "
                            + "1 credit; 0 charges nothing. Paid to the Reserve.");
    /**
     * At the default of 1, a purchase of 500 costs 5 more.
     */
    public static final ConfigValue<Double> EXCHANGE_FEE_PERCENT =
            SCHEMA.doubleRange("exchangeFeePercent", 1.0D, 0.0D, 50.0D, true,
                    "Fee on every share and index purchase and sale, rounded up and at least 1 credit; 0 "
                            + "charges nothing. Savings Bonds carry no fee. Paid to the Reserve.");

    /**
     * Default true. Its description spells out how it interacts with autonomousEconomy.
     */
    public static final ConfigValue<Boolean> EXCHANGE_ENABLED =
            SCHEMA.bool("exchangeEnabled", true, true,
                    "Run the exchange: the prices of the listed companies move once per simulation step, "
                            + "and shares, the index fund and Savings Bonds can be bought and sold. false "
                            + "leaves every price where it is and refuses every purchase and sale; a Savings "
                            + "Bond can still be cashed in and still pays out at maturity. "
                            + "autonomousEconomy=false stops the prices and the dividends, but not trading.");
    /**
     * Steady and risky step limits share the range 0.1 to 50, so nothing here keeps steady below
     * risky. Only the defaults, 2 and 6, order them.
     */
    public static final ConfigValue<Double> EXCHANGE_STEP_LIMIT_STEADY_PERCENT =
            SCHEMA.doubleRange("exchangeStepLimitSteadyPercent", 2.0D, 0.1D, 50.0D, true,
                    "Most a steady share's price may move in one simulation step, as a percentage.");
    /**
     * At the default of 6, a price of 50 may move at most 3 in one step.
     */
    public static final ConfigValue<Double> EXCHANGE_STEP_LIMIT_RISKY_PERCENT =
            SCHEMA.doubleRange("exchangeStepLimitRiskyPercent", 6.0D, 0.1D, 50.0D, true,
                    "Most a risky share's price may move in one simulation step, as a percentage.");
    /**
     * At the default of 10, a steady share opening the day at 50 halts on reaching 55 or 45.
     */
    public static final ConfigValue<Double> EXCHANGE_DAY_LIMIT_STEADY_PERCENT =
            SCHEMA.doubleRange("exchangeDayLimitSteadyPercent", 10.0D, 0.5D, 90.0D, true,
                    "Most a steady share's price may be above or below its price at the start of the "
                            + "economy day, as a percentage. A share that gets there is halted.");
    /**
     * At the default of 40, the same opening of 50 halts at 70 or 30.
     */
    public static final ConfigValue<Double> EXCHANGE_DAY_LIMIT_RISKY_PERCENT =
            SCHEMA.doubleRange("exchangeDayLimitRiskyPercent", 40.0D, 0.5D, 90.0D, true,
                    "Most a risky share's price may be above or below its price at the start of the "
                            + "economy day, as a percentage. A share that gets there is halted.");
    /**
     * The ceiling of 1008 steps at the default 10-minute step is 10,080 minutes, seven days.
     */
    public static final ConfigValue<Integer> EXCHANGE_HALT_STEPS =
            SCHEMA.intRange("exchangeHaltSteps", 6, 0, 1008, true,
                    "Simulation steps a share is halted for after reaching its daily limit: its price "
                            + "stands still and it cannot be bought or sold. 6 steps are one hour at the "
                            + "default step length. 0 never halts.");
    /**
     * Unlike executionPriceTolerance, this is a true percentage, so the default of 0.05 closes
     * 0.05 percent of the gap each step. A gap of 100 shrinks by 0.05 in one step.
     */
    public static final ConfigValue<Double> EXCHANGE_REVERSION_PERCENT =
            SCHEMA.doubleRange("exchangeReversionPercent", 0.05D, 0.0D, 50.0D, true,
                    "How much of the gap between a share's price and its anchor closes in one simulation "
                            + "step, as a percentage. Higher keeps prices closer to their trend.");
    /**
     * The ceiling of 5 percent and the floor of 0 bound this nudge. 0 removes the item link.
     */
    public static final ConfigValue<Double> EXCHANGE_VOLUME_NUDGE_CAP_PERCENT =
            SCHEMA.doubleRange("exchangeVolumeNudgeCapPercent", 0.5D, 0.0D, 5.0D, true,
                    "Most that trade in a company's linked items may move its share price in one "
                            + "simulation step, up or down, as a percentage. 0 turns the link off.");
    /**
     * The floor of 1 avoids a zero scale. At the defaults, 2000 credits of counted trade above the
     * usual level moves a price by the full 0.5 percent.
     */
    public static final ConfigValue<Long> EXCHANGE_VOLUME_SCALE =
            SCHEMA.longRange("exchangeVolumeScale", 2000L, 1L, 1_000_000_000L, true,
                    "Credits of counted trade above (or below) the usual level, in one simulation step, "
                            + "that move a share price by the whole of exchangeVolumeNudgeCapPercent.");
    /**
     * The pair cap's default of 250 is a quarter of the per-account default of 1000.
     */
    public static final ConfigValue<Long> EXCHANGE_VOLUME_PAIR_CAP =
            SCHEMA.longRange("exchangeVolumePairCap", 250L, 0L, 1_000_000_000L, true,
                    "Credits of trade between the same two player accounts that count toward share prices "
                            + "per simulation step, so two accounts trading back and forth cannot move a "
                            + "price.");
    /**
     * A long from 0 to 1,000,000,000 credits per simulation step.
     */
    public static final ConfigValue<Long> EXCHANGE_VOLUME_ACCOUNT_CAP =
            SCHEMA.longRange("exchangeVolumeAccountCap", 1000L, 0L, 1_000_000_000L, true,
                    "Credits of one player account's trade that count toward share prices per simulation step.");
    /**
     * At 0 shocks do not reach share prices. The ceiling is 10 percent per step.
     */
    public static final ConfigValue<Double> EXCHANGE_SHOCK_STEP_PERCENT =
            SCHEMA.doubleRange("exchangeShockStepPercent", 1.0D, 0.0D, 10.0D, true,
                    "How much of an active market shock on a company or its linked items reaches its "
                            + "share price in one simulation step, as a percentage. 0 keeps shocks out of "
                            + "the exchange.");
    /**
     * A company starting at 40 has a floor of 2 at the default of 5 percent. The description adds
     * the separate minimum of 0.01 credit.
     */
    public static final ConfigValue<Double> EXCHANGE_FLOOR_PERCENT =
            SCHEMA.doubleRange("exchangeFloorPercent", 5.0D, 0.0D, 100.0D, true,
                    "A share price never falls below this percentage of the company's start price, nor "
                            + "below 0.01 credit.");
    /**
     * Bond rates are for the whole term, not per day. 1000 put into a 1-day bond at the default
     * earns 8.
     */
    public static final ConfigValue<Double> BOND_RATE_1_DAY_PERCENT =
            SCHEMA.doubleRange("bondRate1DayPercent", 0.8D, 0.0D, 100.0D, true,
                    "Interest a 1-day Savings Bond pays for its whole term, as a percentage of what was put in.");
    /**
     * The default of 3 over three days is 1 percent per day, above the 1-day bond's 0.8.
     */
    public static final ConfigValue<Double> BOND_RATE_3_DAY_PERCENT =
            SCHEMA.doubleRange("bondRate3DayPercent", 3.0D, 0.0D, 100.0D, true,
                    "Interest a 3-day Savings Bond pays for its whole term, as a percentage of what was put in.");
    /**
     * The default of 8 over seven days is about 1.14 percent per day. 1000 put in returns 80 in
     * interest.
     */
    public static final ConfigValue<Double> BOND_RATE_7_DAY_PERCENT =
            SCHEMA.doubleRange("bondRate7DayPercent", 8.0D, 0.0D, 100.0D, true,
                    "Interest a 7-day Savings Bond pays for its whole term, as a percentage of what was put in.");
    /**
     * At the default of 1, a price of 100 buys at 100.5 and sells at 99.5, so a round trip loses
     * 1.
     */
    public static final ConfigValue<Double> EXCHANGE_SPREAD_STEADY_PERCENT =
            SCHEMA.doubleRange("exchangeSpreadSteadyPercent", 1.0D, 0.1D, 20.0D, true,
                    "Gap between what a steady share is bought at and what it is sold at, as a percentage "
                            + "of its price: half goes on top of the price when buying and half comes off "
                            + "it when selling. Buying and selling at once therefore always loses.");
    /**
     * Same 0.1 to 20 range, default 2, twice the steady spread.
     */
    public static final ConfigValue<Double> EXCHANGE_SPREAD_RISKY_PERCENT =
            SCHEMA.doubleRange("exchangeSpreadRiskyPercent", 2.0D, 0.1D, 20.0D, true,
                    "The same gap for a risky share.");
    /**
     * Same range as the share spreads, default 1.
     */
    public static final ConfigValue<Double> EXCHANGE_SPREAD_INDEX_PERCENT =
            SCHEMA.doubleRange("exchangeSpreadIndexPercent", 1.0D, 0.1D, 20.0D, true,
                    "The same gap for the index fund.");
    /**
     * Shares the 10_080-minute (seven-day) ceiling. 0 turns the hold off.
     */
    public static final ConfigValue<Integer> SHARE_HOLD_MINUTES =
            SCHEMA.intRange("shareHoldMinutes", 60, 0, 10_080, true,
                    "Minutes of economy time before shares or index units that were just bought can be sold. "
                            + "0 turns the holding period off.");
    /**
     * The default of 5000 is a quarter of maxPortfolio's 20,000, so four holdings at full size
     * fill a default portfolio.
     */
    public static final ConfigValue<Long> MAX_POSITION_PER_STOCK =
            SCHEMA.longRange("maxPositionPerStock", 5000L, 0L, 1_000_000_000L, true,
                    "Most credits one account may have in one stock or in the index fund, counted at what "
                            + "was paid for the units still held; 0 refuses every purchase.");
    /**
     * Counted at the amount paid in, so price moves alone do not push an account over it.
     */
    public static final ConfigValue<Long> MAX_PORTFOLIO =
            SCHEMA.longRange("maxPortfolio", 20_000L, 0L, 1_000_000_000L, true,
                    "Most credits one account may have on the exchange altogether - shares, index fund "
                            + "and Savings Bonds - counted at what was paid in.");
    /**
     * A count of bonds, not credits: 0 to 64, default 8.
     */
    public static final ConfigValue<Integer> MAX_BONDS_PER_PLAYER =
            SCHEMA.intRange("maxBondsPerPlayer", 8, 0, 64, true,
                    "Savings Bonds one account may hold at a time; 0 refuses new ones.");

    /**
     * Play credits kept apart from real balances, from 0 to 1,000,000,000.
     */
    public static final ConfigValue<Long> PRACTICE_STARTING_CREDITS =
            SCHEMA.longRange("practiceStartingCredits", 10_000L, 0L, 1_000_000_000L, true,
                    "Play credits a practice portfolio starts with and is reset to. They are not credits: "
                            + "nothing converts between practice and the real economy.");
    /**
     * The floor of 1 always allows some activity. The ceiling is 600 per minute.
     */
    public static final ConfigValue<Integer> EXCHANGE_ACTIONS_PER_MINUTE =
            SCHEMA.intRange("exchangeActionsPerMinute", 20, 1, 600, true,
                    "Buys, sells and bond actions one account may make on the exchange per minute; "
                            + "practice is counted separately, at the same rate.");

    /**
     * Default 0, so direct trades are untaxed unless configured.
     */
    public static final ConfigValue<Double> TRADE_TAX_PERCENT =
            SCHEMA.doubleRange("tradeTaxPercent", 0.0D, 0.0D, 50.0D, true,
                    "Tax on the credits side of a direct trade or an accepted offer, rounded up and at "
                            + "least 1 credit; 0 charges nothing. Paid to the Reserve.");
    /**
     * Accepts 2 to 64 blocks, default 16.
     */
    public static final ConfigValue<Integer> TRADE_RANGE_BLOCKS =
            SCHEMA.intRange("tradeRangeBlocks", 16, 2, 64, true,
                    "How close two players must be, in blocks and in the same dimension, to trade directly "
                            + "with each other. Two players who are each at an economy terminal can trade "
                            + "from any distance.");
    /**
     * Same 1 to 720 hour range as listings, default 48.
     */
    public static final ConfigValue<Integer> OFFER_DURATION_HOURS =
            SCHEMA.intRange("offerDurationHours", 48, 1, 720, true,
                    "Hours an offer sent to another player stays open. An unanswered offer then expires "
                            + "and everything in it goes back to the sender.");
    /**
     * The 64-offer inbox limit in the description is fixed elsewhere, not set by this entry.
     */
    public static final ConfigValue<Integer> MAX_OFFERS_PER_PLAYER =
            SCHEMA.intRange("maxOffersPerPlayer", 16, 0, 256, true,
                    "Open offers one account may have sent at a time; 0 refuses new ones. Separately, an "
                            + "account can have at most 64 offers waiting for its answer.");
    /**
     * Accepts 0 to 64 rules, default 8.
     */
    public static final ConfigValue<Integer> MAX_RULES_PER_PLAYER =
            SCHEMA.intRange("maxRulesPerPlayer", 8, 0, 64, true,
                    "Auto-buy and auto-sell rules one account may have; 0 refuses new ones.");
    /**
     * A daily value across all of one account's rules, not per rule.
     */
    public static final ConfigValue<Long> RULE_DAILY_VALUE_CAP =
            SCHEMA.longRange("ruleDailyValueCap", 10_000L, 0L, 1_000_000_000L, true,
                    "Credits' worth of trades all of one account's rules together may fill per economy "
                            + "day. Reaching it pauses that account's rules until the next day.");
    /**
     * Default false, so player bounties are off unless enabled.
     */
    public static final ConfigValue<Boolean> PLAYER_BOUNTIES_ENABLED =
            SCHEMA.bool("playerBountiesEnabled", false, true,
                    "Allow bounties on a named player. Posting one also requires permission level 2.");

    /**
     * Default true.
     */
    public static final ConfigValue<Boolean> REMOTE_TRADE_ENABLED =
            SCHEMA.bool("remoteTradeEnabled", true, true,
                    "Allow validated NeroLink trade actions.");
    /**
     * Uses the 10^12 Long ceiling like the Reserve entries. 0 blocks all app spending.
     */
    public static final ConfigValue<Long> REMOTE_DAILY_SPEND_LIMIT =
            SCHEMA.longRange("remoteDailySpendLimit", 5_000L, 0L, 1_000_000_000_000L, true,
                    "Credits one account may spend per economy day through companion-app actions, all of "
                            + "them together: purchases, buy-order escrow, rule budgets, shares, bonds, "
                            + "payments and offers. It is the most a stolen app token can cost a player in "
                            + "a day. 0 allows no spending from the app.");
    /**
     * Counted separately from the spend limit, so at the defaults an account can lose at most 5000
     * + 5000 = 10,000 through the app per day.
     */
    public static final ConfigValue<Long> REMOTE_DAILY_GOODS_LIMIT =
            SCHEMA.longRange("remoteDailyGoodsLimit", 5_000L, 0L, 1_000_000_000_000L, true,
                    "Credits' worth of goods that may leave one account per economy day through "
                            + "companion-app actions, all of them together: goods in offers, sell orders "
                            + "and sell rules from the vault, goods an accepted offer asks for. Counted "
                            + "apart from remoteDailySpendLimit, so the two together are the most a stolen "
                            + "app token can cost a player in a day. 0 lets no goods leave through the app.");
    /**
     * Floor of 1. At the default of 10, three unmodified units that are not a commodity count as
     * 30.
     */
    public static final ConfigValue<Long> REMOTE_GOODS_FLOOR_VALUE =
            SCHEMA.longRange("remoteGoodsFloorValue", 10L, 1L, 1_000_000_000L, true,
                    "Credits one unit of unmodified goods that are no commodity counts as against "
                            + "remoteDailyGoodsLimit. A commodity counts at its reference price.");
    /**
     * A renamed item with a reference price of 800 counts as 800. With a reference price of 200 it
     * counts as the default 500.
     */
    public static final ConfigValue<Long> REMOTE_MODIFIED_GOODS_VALUE =
            SCHEMA.longRange("remoteModifiedGoodsValue", 500L, 1L, 1_000_000_000L, true,
                    "Credits one unit of modified goods (renamed, enchanted, or holding contents such as "
                            + "a filled shulker box) counts as against remoteDailyGoodsLimit, or its "
                            + "item's reference price if higher.");
    /**
     * Default true.
     */
    public static final ConfigValue<Boolean> GIVE_HANDBOOK_ON_FIRST_JOIN =
            SCHEMA.bool("giveHandbookOnFirstJoin", true, true,
                    "Give each player one Trader's Handbook the first time they join (never in spectator "
                            + "mode, never twice); with a full inventory it goes to their vault. The book is "
                            + "craftable either way.");
    /**
     * The only entry whose trailing flag is false. Its description calls it client-local.
     */
    public static final ConfigValue<Boolean> TELEMETRY_ENABLED =
            SCHEMA.bool("telemetryEnabled", true, false,
                    "Send anonymous NeroEconomy-only crash reports (Sentry, EU servers). On by default; set "
                            + "false to opt out (client-local, takes effect on restart). No player data is sent. "
                            + "See PRIVACY.md.");

    /**
     * Private and empty, because the class only holds static settings and is never instantiated.
     */
    private EconomyConfig() {
    }

    /**
     * Invoking this static method first completes class initialisation. So every field above has
     * been added to SCHEMA before register runs.
     */
    public static void init() {
        ConfigManager.register(SCHEMA);
    }
}
