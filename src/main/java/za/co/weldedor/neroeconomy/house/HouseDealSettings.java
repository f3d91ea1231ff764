package za.co.weldedor.neroeconomy.house;

import za.co.weldedor.neroeconomy.config.EconomyConfig;

/**
 * Tuning for the Houses' deals.
 *
 * <p>An {@code auctionsPerDay}, {@code jobsPerHouse} or {@code bountiesPerDay} of {@code 0} is the
 * off switch for that surface; the other numbers only matter while it can run.
 */
public record HouseDealSettings(
        int auctionsPerDay,
        long auctionMillis,
        boolean jobsEnabled,
        int jobPremiumBps,
        int jobsPerHouse,
        long jobMillis,
        int bountiesPerDay,
        long bountyMillis) {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * 4 auctions a day lasting 24 hours, jobs on, a 15% premium (1500 bps), 2 jobs per House
     * lasting 24 hours, and 2 bounties a day lasting 24 hours.
     */
    public static final HouseDealSettings DEFAULTS = new HouseDealSettings(
            4, 24 * HOUR, true, 1500, 2, 24 * HOUR, 2, 24 * HOUR);

    public HouseDealSettings {
        // Counts may be 0 to switch a surface off, but every duration must be at least 1 ms. A
        // config of 0 hours therefore throws here.
        if (auctionsPerDay < 0
                || auctionMillis < 1
                || jobPremiumBps < 0
                || jobsPerHouse < 0
                || jobMillis < 1
                || bountiesPerDay < 0
                || bountyMillis < 1) {
            throw new IllegalArgumentException("house deal settings");
        }
    }

    /** The settings as this world's operator has tuned them. */
    public static HouseDealSettings fromConfig() {
        // Hours to milliseconds, for example 24 → 86,400,000.
        long jobs = EconomyConfig.HOUSE_JOB_HOURS.get() * HOUR;
        return new HouseDealSettings(
                EconomyConfig.NPC_AUCTIONS_PER_DAY.get(),
                EconomyConfig.NPC_AUCTION_HOURS.get() * HOUR,
                EconomyConfig.SYSTEM_JOBS_ENABLED.get(),
                // A percent in the config, basis points in the game: one rounding happens here,
                // not per payout.
                (int) Math.round(EconomyConfig.HOUSE_JOB_PREMIUM_PERCENT.get() * 100),
                EconomyConfig.HOUSE_JOBS_PER_HOUSE.get(),
                jobs,
                // Bounties last as long as jobs.
                EconomyConfig.SYSTEM_BOUNTIES_PER_DAY.get(),
                jobs);
    }
}
