package za.co.weldedor.neroeconomy.house;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import za.co.weldedor.neroeconomy.api.CommodityClass;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.commodity.CommodityDefinition;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.obligation.EconomyJob;
import za.co.weldedor.neroeconomy.obligation.HouseAuction;
import za.co.weldedor.neroeconomy.obligation.JobType;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.simulation.SimContext;
import za.co.weldedor.neroeconomy.simulation.SimRandom;

/**
 * The Merchant Houses as customers: every simulation step a House may FORCE A SALE — stocked
 * valuables and deep staples go to auction — POST JOBS (delivery or contract) for the shelves it
 * needs filled, paying the bid plus a premium, and post a system bounty from the loaded table.
 *
 * <p>A House auctions with its bid at reference × count as the floor, and a job pays
 * quantity × bid plus {@link HouseDealSettings#jobPremiumBps} basis points.
 */
public final class HouseDeals {

    /** A valuable lot's bundle: never the whole shelf. */
    public static final int RARE_LOT = 16;

    /** A staple lot's bundle. */
    public static final int STAPLE_LOT = 64;

    /** Only staple shelves this deep go to auction: a House must never bare its shelves. */
    public static final int STAPLE_MIN_STOCK = 32;

    /** "Valuables": commodities with at least this reference price, besides rare ones. */
    public static final long VALUABLE_PRICE = 50L;

    /** One job swallows a bundle of output, never a House's whole supply. */
    public static final int JOB_LOT = 64;

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;
    /**
     * 10,000 basis points make 100%.
     */
    private static final long BPS = 10_000L;

    private HouseDeals() {}

    /**
     * What a step did: the auction opened (if any), the jobs posted (possibly none), and the
     * bounty posted (if any).
     */
    public record Report(HouseAuction auction, List<EconomyJob> jobs, EconomyJob bounty) {

        public static final Report NONE = new Report(null, List.of(), null);
    }

    /**
     * One simulation step of the Houses' deals: at most one auction, a job pass over the shelves
     * (capped per House by {@link HouseDealSettings#jobsPerHouse}), and at most one bounty.
     */
    public static Report step(SimContext context, HouseDealsEnv env) {
        EconomyStore store = context.store();
        if (env == null || EconomyHealth.frozen() || store == null || store.marketClosed()) {
            return Report.NONE; // a frozen or closed economy makes no deals
        }
        long now = context.deadlineTime(); // the step's deadline time, not the wall clock
        // Steps in a simulated day. A 60,000 ms step gives 1,440; a step longer than a day gives
        // 1; a step of 0 is treated as 1 ms.
        long stepsPerDay = Math.max(1, DAY / Math.max(1, context.stepMillis()));
        return new Report(
                auction(store, env, now, stepsPerDay, context.random("auction")),
                jobs(store, env, now, context),
                bounty(store, env, now, stepsPerDay, context.random("bounty")));
    }

    /**
     * Settle the due auctions and alert each winner.
     *
     * @return the winners' ids
     */
    public static List<UUID> settle(SimContext context, HouseDealsEnv env) {
        if (env == null) {
            return List.of(); // not configured for this surface
        }
        // Auctions whose end is at or before this step's deadline time are settled, not by the
        // wall clock.
        List<UUID> winners = context.obligations()
                .settleDue(env.houses().trade(), env.terms(), context.deadlineTime());
        for (UUID winner : winners) {
            env.houses().trade().alerts().raise(new PlayerAccountId(winner), EconomyAlerts.Kind.AUCTION_WON);
        }
        return winners;
    }

    /**
     * A stocked position the auction floor can serve: the position plus the amount to put on the
     * block — sized so a single lot cannot bare a deep shelf.
     */
    record Candidate(HouseSection.Position position, int count) {}

    /** The eligible lots on a store's books. */
    static List<Candidate> candidates(EconomyStore store, HouseDealsEnv env) {
        List<Candidate> out = new ArrayList<>();
        for (HouseSection.Position position : store.houses().positions()) {
            CommodityDefinition commodity = env.houses().commodities().get(position.key());
            if (commodity == null || position.stock() < 1 || env.houses().houses().get(position.house()) == null) {
                continue; // no commodity, no stock, or a House that no longer exists has no auction
            }
            boolean valuable = commodity.commodityClass() == CommodityClass.RARE
                    || commodity.referencePrice() >= VALUABLE_PRICE;
            if (valuable) {
                // At most a quarter of the supply, capped at a rare lot and the stock on hand.
                out.add(new Candidate(
                        position, (int) Math.min(position.stock(), Math.max(1, Math.min(RARE_LOT, position.supply() / 4)))));
            } else if (commodity.commodityClass() == CommodityClass.STAPLE && position.stock() >= STAPLE_MIN_STOCK) {
                // Half the shelf, at most 64: 40 in stock gives 20, 200 gives 64. Because stock is
                // at least 32, at least half always stays.
                out.add(new Candidate(position, (int) Math.min(STAPLE_LOT, position.stock() / 2)));
            }
        }
        return out;
    }

    /** Forces at most one sale per step, up to the day's auction cap. */
    private static HouseAuction auction(
            EconomyStore store, HouseDealsEnv env, long now, long stepsPerDay, SimRandom random) {
        int perDay = env.settings().auctionsPerDay();
        ObligationSavedData obligations = store.obligations();
        // The cap counts auctions the obligations store records for the day of now.
        if (perDay <= 0 || obligations.npcAuctionsOn(now) >= perDay) {
            return null; // off, or the day's cap is reached
        }
        // Each step passes with a chance of perDay in stepsPerDay. For example, 4 a day over 1,440
        // steps averages about 4 a day; a perDay of stepsPerDay or more always passes.
        if (random.nextLong(stepsPerDay) >= perDay) {
            return null; // spread the day's budgeted sales across its steps, not its first minute
        }
        List<Candidate> candidates = candidates(store, env);
        if (candidates.isEmpty()) {
            return null; // nothing present can go to auction
        }
        Candidate pick = candidates.get(random.nextInt(candidates.size()));
        HouseSection.Position position = pick.position();
        Lot lot = store.houses().takeStock(position.key(), position.item(), pick.count());
        if (lot == null) {
            return null; // the shelf emptied between the scan and the take
        }
        // The floor uses the count actually taken. A bid of 0 counts as 1, and an overflow
        // saturates. For example, bid 12 × 16 gives 192.
        long minimum = Math.max(1, multiply(Math.max(1, position.bidAtReference()), lot.count()));
        // Space goods are flagged on the auction.
        CommodityDefinition commodity = env.houses().commodities().get(position.key());
        boolean space = commodity != null && "space".equals(commodity.sector());
        // perDay is handed on so the store can refuse past the cap; that refusal is the null
        // handled below.
        HouseAuction auction = obligations.startHouseAuction(
                position.house(),
                lot,
                minimum,
                now + env.settings().auctionMillis(),
                space,
                now,
                perDay);
        if (auction == null) {
            store.houses().returnStock(position.house(), lot); // the cap refused: the stock stays
        }
        return auction;
    }

    /** Posts delivery or contract jobs for the buying shelves that are short, capped per House. */
    private static List<EconomyJob> jobs(
            EconomyStore store, HouseDealsEnv env, long now, SimContext context) {
        HouseDealSettings settings = env.settings();
        if (!settings.jobsEnabled() || settings.jobsPerHouse() <= 0) {
            return List.of();
        }
        List<EconomyJob> posted = new ArrayList<>();
        for (HouseSection.Position position : store.houses().positions()) {
            // For example, supply 100 with 25 held counts as covered, because 25 × 4 ≥ 100.
            if (!position.buys() // a must-sell shelf has stock to send, not a shortage to work
                    || position.bid() < 1
                    || position.supply() <= 0
                    || position.demandLeft() <= 0 // sated this cycle: wanting nothing is not a need
                    || position.held() * 4 >= position.supply() // the shelf is covered enough
                    || env.houses().houses().get(position.house()) == null) {
                continue; // an orphaned shelf's House is gone; a job would have no place to deliver to
            }
            // For example, demand left 30, supply 100 and held 10 give min(30, 90, 64) = 30.
            // Capped at JOB_LOT, so the int cast below cannot overflow.
            long quantity = Math.min(
                    Math.min(position.demandLeft(), position.supply() - position.held()), JOB_LOT);
            if (quantity < 1) {
                continue;
            }
            long payout = payout(quantity, position.bid(), settings.jobPremiumBps());
            // A delivery needs a destination; without one every job is a contract. Otherwise a
            // coin flip per shelf key decides.
            JobType type = !env.destination().isEmpty()
                            && context.random("job:" + position.key()).nextBoolean()
                    ? JobType.DELIVERY
                    : JobType.CONTRACT;
            // jobsPerHouse is handed on as the cap; a null job means it was refused and nothing is
            // recorded.
            EconomyJob job = store.obligations()
                    .postHouseJob(
                            position.house(),
                            type,
                            position.item(),
                            (int) quantity,
                            type == JobType.DELIVERY ? env.destination() : "",
                            payout,
                            now + settings.jobMillis(),
                            now,
                            true,
                            settings.jobsPerHouse());
            if (job != null) {
                posted.add(job);
            }
        }
        return posted;
    }

    /** The payout: {@code quantity × bid} plus {@code premiumBps} basis points, rounded up, saturating. */
    public static long payout(long quantity, long bid, int premiumBps) {
        // For example, quantity 7 at bid 3 with 1500 bps: base 21, premium ceil(31,500 / 10,000) =
        // 4, payout 25. A negative premium counts as 0.
        long base = multiply(quantity, bid);
        long premium = Math.ceilDiv(multiply(base, Math.max(0, premiumBps)), BPS);
        // Saturates at Long.MAX_VALUE instead of wrapping.
        return base > Long.MAX_VALUE - premium ? Long.MAX_VALUE : base + premium;
    }

    /** Posts at most one system bounty per step, up to the day's bounty cap, from the loaded table. */
    private static EconomyJob bounty(
            EconomyStore store, HouseDealsEnv env, long now, long stepsPerDay, SimRandom random) {
        int perDay = env.settings().bountiesPerDay();
        List<BountyTable.Entry> table = env.bounties().entries();
        // Bounties are also off whenever jobs are disabled.
        if (perDay <= 0 || !env.settings().jobsEnabled() || table.isEmpty()
                || store.obligations().bountiesOn(now) >= perDay) {
            return null; // off, nothing to post, or the day's budget is spent
        }
        if (random.nextLong(stepsPerDay) >= perDay) {
            return null; // spread the day's budgeted bounties across its steps
        }
        // Each entry is equally likely; the table's sorted order keeps the choice reproducible for
        // the same random draw.
        BountyTable.Entry entry = table.get(random.nextInt(table.size()));
        return store.obligations()
                .postSystemBounty(
                        entry.entity(),
                        entry.quantity(),
                        entry.payout(),
                        now + env.settings().bountyMillis(),
                        now,
                        true,
                        perDay);
    }

    /**
     * Saturating multiply: any overflow returns Long.MAX_VALUE, so floors and payouts never wrap
     * negative.
     */
    private static long multiply(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }
}
