package za.co.weldedor.neroeconomy.guard;

import java.util.List;
import java.util.Set;

/**
 * The outcome of a guard run.
 *
 * @param failures      sorted by kind, commodity and recipe
 * @param buyOff        commodities the Houses no longer buy
 * @param sellOff       commodities the Houses no longer sell
 * @param commodities   how many commodities were checked
 * @param recipesRead   recipes that entered the check, including declared conversions
 * @param recipesSkipped recipes the mod could not read and therefore could not check
 * @param chainsChecked recipes that were compared against a price
 * @param depth         the recipe depth that was searched
 */
public record GuardReport(
    List<Failure> failures,
    Set<String> buyOff,
    Set<String> sellOff,
    int commodities,
    int recipesRead,
    int recipesSkipped,
    int chainsChecked,
    int depth
) {
    /**
     * Empty report: it passes and every count is zero.
     */
    public static final GuardReport NONE =
        new GuardReport(List.of(), Set.of(), Set.of(), 0, 0, 0, 0, 0);

    public GuardReport {
        // Set.copyOf keeps no iteration order, so any sorted order of the sets passed in is not
        // kept.
        failures = List.copyOf(failures);
        buyOff = Set.copyOf(buyOff);
        sellOff = Set.copyOf(sellOff);
    }

    /**
     * Clashes count as failures too, so a report holding only clashes does not pass.
     */
    public boolean passed() {
        return failures.isEmpty();
    }

    /**
     * How many failures of one kind.
     */
    public int count(Kind kind) {
        int count = 0;
        for (Failure failure : failures) {
            if (failure.kind() == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * Declaration order is the order failures are sorted in.
     */
    public enum Kind {
        /** The Houses buy a commodity at the same price or more than they sell it. */
        SPREAD,
        /** A recipe chain makes something the Houses buy for at least what its
         *  inputs cost. */
        CHAIN,
        /** An item made by a recipe redeems for at least what it costs to make. */
        REDEEM,
        /** Two commodity definitions claim the same item. */
        CLASH
    }

    /**
     * One thing that must be fixed. Carries both prices for the chain and redeem
     * kinds, so that the report names real numbers and not just a verdict.
     *
     * @param commodity the buy-off or the redeemable commodity, or the dropped
     *                  commodity for a clash
     * @param recipe    the consuming recipe, or the claimed item for a clash
     * @param other     the commodity that keeps the item for a clash; empty otherwise
     */
    public record Failure(
        Kind kind,
        String commodity,
        String recipe,
        String cost,
        String revenue,
        int steps,
        String other
    ) {
        /**
         * For SPREAD, cost holds the ask and revenue the bid. For CLASH, recipe holds the claimed
         * item.
         */
        public String describe() {
            return switch (kind) {
                case SPREAD -> commodity + ": the Houses sell it for " + cost
                    + " and buy it for " + revenue + ", so selling it straight back does not lose";
                case CHAIN -> commodity + ": recipe " + recipe + " turns goods bought for " + cost
                    + " into goods sold for " + revenue + " (" + steps
                    + (steps == 1 ? " step)" : " steps)");
                case REDEEM -> commodity + ": recipe " + recipe + " turns goods bought for " + cost
                    + " into something worth " + revenue + " (" + steps
                    + (steps == 1 ? " step)" : " steps)");
                case CLASH -> recipe + " is claimed by " + other + " and by " + commodity
                    + "; " + other + " keeps it";
            };
        }
    }
}
