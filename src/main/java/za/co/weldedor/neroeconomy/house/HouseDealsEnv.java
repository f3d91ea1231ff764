/*
 * Bundles the inputs of a House deals step, rejecting a null House environment and giving every
 * other null part its default.
 */
package za.co.weldedor.neroeconomy.house;

import za.co.weldedor.neroeconomy.obligation.AuctionTerms;

/**
 * The environment of the Houses' deals; missing parts fall back to their defaults.
 */
public record HouseDealsEnv(
        HouseEnv houses, AuctionTerms terms, HouseDealSettings settings, BountyTable bounties, String destination) {

    public HouseDealsEnv {
        if (houses == null) {
            throw new IllegalArgumentException("house deals env");
        }
        if (terms == null) {
            terms = AuctionTerms.DEFAULTS;
        }
        if (settings == null) {
            settings = HouseDealSettings.DEFAULTS;
        }
        if (bounties == null) {
            bounties = BountyTable.EMPTY;
        }
        // An empty destination makes every posted House job a contract, since a delivery job is
        // only chosen when a destination is set.
        if (destination == null) {
            destination = "";
        }
    }
}
