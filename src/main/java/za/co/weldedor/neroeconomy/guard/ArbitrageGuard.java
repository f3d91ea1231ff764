package za.co.weldedor.neroeconomy.guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import za.co.weldedor.neroeconomy.commodity.CommodityDefinition;
import za.co.weldedor.neroeconomy.commodity.CommodityRegistry;

/**
 * Checks that no trade with the Houses, directly or through a recipe chain,
 * makes money for nothing.
 *
 * <p>A failure names the commodity, the recipe and both prices. Commodities
 * involved in a failure are listed as buy-off or sell-off in the report.</p>
 */
public final class ArbitrageGuard {
    /**
     * Widest supported recipe path, in recipe steps.
     */
    public static final int MAX_DEPTH = 6;
    /**
     * Default recipe path length, in recipe steps.
     */
    public static final int DEFAULT_DEPTH = 3;
    /**
     * Cap on reported failures, so nothing downstream prints an unbounded list.
     */
    public static final int MAX_FAILURES = 512;
    // Each round only grows the sell-off set, so the rounds settle; the cap
    // bounds the worst-case work.
    private static final int MAX_REDEEM_ROUNDS = 64;

    private ArbitrageGuard() {}

    /**
     * What the Houses currently quote one commodity at, in reference items.
     */
    public interface Quotes {
        /**
         * The reference prices from the commodity definitions.
         */
        Quotes REFERENCE = new Quotes() {
            @Override
            public long bid(CommodityDefinition commodity) {
                return commodity.bid();
            }

            @Override
            public long ask(CommodityDefinition commodity) {
                return commodity.ask();
            }
        };

        /**
         * Price the Houses pay for one unit.
         */
        long bid(CommodityDefinition commodity);

        /**
         * Price the Houses charge for one unit.
         */
        long ask(CommodityDefinition commodity);
    }

    /**
     * Everything the checker reads, so it has no dependency on a running server.
     */
    public record Input(
        CommodityRegistry registry,
        Quotes quotes,
        List<GuardRecipe> recipes,
        int recipesSkipped,
        GuardBonuses bonuses,
        Tags tags,
        Map<String, Long> redeemable,
        int depth
    ) {
        public Input {
            if (registry == null) {
                throw new IllegalArgumentException("guard input");
            }
            // Missing parts fall back to empty defaults, and the lists and map are copied, so
            // later changes to the caller's collections do not reach the check. Depth is clamped
            // to 1..MAX_DEPTH: 0 becomes 1 and 9 becomes 6.
            quotes = quotes == null ? Quotes.REFERENCE : quotes;
            recipes = recipes == null ? List.of() : List.copyOf(recipes);
            bonuses = bonuses == null ? GuardBonuses.NONE : bonuses;
            tags = tags == null ? Tags.NONE : tags;
            redeemable = redeemable == null ? Map.of() : Map.copyOf(redeemable);
            depth = Math.max(1, Math.min(MAX_DEPTH, depth));
        }
    }

    /**
     * Resolves an item tag to members.
     */
    public interface Tags {
        /**
         * Tag lookup that matches nothing.
         */
        Tags NONE = tag -> List.of();

        Collection<String> items(String tag);
    }

    /**
     * Runs the check.
     */
    public static GuardReport check(Input input) {
        CommodityRegistry registry = input.registry();
        Quotes quotes = input.quotes();

        Map<String, GuardReport.Failure> failures = new LinkedHashMap<>();
        Set<String> buyOff = new TreeSet<>();
        Set<String> sellOff = new TreeSet<>();

        // Commodities the Houses both sell and buy must be bought for strictly
        // more than they can be sold for. Otherwise a holder can round-trip them
        // for free.
        Map<String, CommodityDefinition> houseBuys = new HashMap<>();
        for (CommodityDefinition commodity : registry.commodities()) {
            // Only a bid of at least one counts as buying. This also keeps every bid later passed
            // to Ratio.of non-negative, which Ratio requires.
            boolean trades = registry.npcBuys(commodity) && quotes.bid(commodity) >= 1;
            // Break-even fails: an ask equal to the bid is a spread failure. The ask is shown
            // clamped to zero because a Ratio cannot be negative.
            if (trades && registry.npcSells(commodity) && quotes.ask(commodity) <= quotes.bid(commodity)) {
                failures.put("spread " + commodity.key(),
                    new GuardReport.Failure(GuardReport.Kind.SPREAD, commodity.key(), "",
                        Ratio.of(Math.max(0, quotes.ask(commodity))).text(),
                        Ratio.of(quotes.bid(commodity)).text(), 0, ""));
                buyOff.add(commodity.key());
            }
            if (trades) {
                // Maps each item to the commodity the Houses buy it as. If two commodities list
                // one item, the later one in registry order wins.
                for (String item : registry.itemsOf(commodity.key())) {
                    houseBuys.put(item, commodity);
                }
            }
        }

        // Declared extra output is added to each real recipe's result count, while conversions are
        // taken as declared. Sorting by id makes the pass order independent of input order, and
        // with it the tie-breaking and the chains reported.
        List<GuardRecipe> all = new ArrayList<>(input.recipes().size() + input.bonuses().conversions().size());
        for (GuardRecipe recipe : input.recipes()) {
            all.add(recipe.withExtraOutput(input.bonuses().extraOutput(recipe.type())));
        }

        all.addAll(input.bonuses().conversions());
        all.sort(Comparator.comparing(GuardRecipe::id));

        // A tag ingredient may be satisfied by any member, so each ingredient is
        // resolved to the full list of items that can fill it.
        Map<String, List<String>> tagMembers = new HashMap<>();
        List<Prepared> prepared = new ArrayList<>(all.size());
        for (GuardRecipe recipe : all) {
            List<List<String>> options = new ArrayList<>(recipe.inputs().size());
            boolean reachable = true;
            for (GuardRecipe.Input ingredient : recipe.inputs()) {
                Set<String> merged = new LinkedHashSet<>();
                for (String entry : ingredient.options()) {
                    // An option starting with '#' names a tag, and the rest of the string is the
                    // tag name. Lookups are cached, so each tag is resolved once for all recipes.
                    if (entry.charAt(0) == '#') {
                        merged.addAll(tagMembers.computeIfAbsent(entry.substring(1), name -> {
                            Collection<String> items = input.tags().items(name);
                            // A lookup returning null is treated as an empty tag.
                            return items == null ? List.of() : List.copyOf(items);
                        }));
                    } else {
                        merged.add(entry);
                    }
                }
                // A tag with no members is an empty tag, not a free one. The
                // recipe is left out.
                if (merged.isEmpty()) {
                    reachable = false;
                    break;
                }
                options.add(List.copyOf(merged));
            }
            if (reachable) {
                prepared.add(new Prepared(recipe, options));
            }
        }

        Set<String> checked = new HashSet<>();
        boolean first = true;
        // Each round repeats the cost search with the current sell-off set, until a round adds
        // nothing to it.
        for (int round = 0; round < MAX_REDEEM_ROUNDS; round++) {
            // Chain checks run only in the first round, while every House-sold commodity is still
            // a source. Later rounds only remove sources, so costs can only rise or become
            // unreachable.
            Map<String, Cost> costs = costs(input, prepared, sellOff, first ? houseBuys : Map.of(),
                failures, buyOff, checked);
            first = false;

            boolean grew = false;
            // Walked in key order, so failures and sell-off growth do not depend on the map's
            // order.
            for (Map.Entry<String, Long> redeem : new TreeMap<>(input.redeemable()).entrySet()) {
                Cost best = costs.get(redeem.getKey());
                // Skips items with no crafted cost (unreachable, or bought directly with via null)
                // and redeem values below one.
                if (best == null || best.via() == null || redeem.getValue() == null || redeem.getValue() < 1) {
                    continue;
                }
                // Counted as checked even when the redeem passes.
                checked.add(best.via().id());
                Ratio per = Ratio.of(redeem.getValue());
                // Only a redeem worth strictly less per unit than the cheapest cost passes, so
                // break-even fails.
                if (per.lessThan(best.perUnit())) {
                    continue;
                }
                // The round in the key keeps each round's finding apart. Prices are shown per
                // craft: a per-unit cost of 5/2 with a recipe count of 4 shows as 10.00.
                failures.putIfAbsent("redeem " + redeem.getKey() + " " + best.via().id() + " " + round,
                    new GuardReport.Failure(GuardReport.Kind.REDEEM, redeem.getKey(), best.via().id(),
                        best.perUnit().times(best.via().count()).text(),
                        per.times(best.via().count()).text(), best.steps(), ""));
                // The redeem is worth at least its cost, so the Houses stop
                // selling the commodities the chain starts from.
                Set<String> leaves = new TreeSet<>();
                leaves(best, leaves);
                // addAll is true only when a new commodity joins, so the loop ends once a round
                // adds none.
                if (sellOff.addAll(leaves)) {
                    grew = true;
                }
            }
            if (!grew) {
                break;
            }
        }

        // Clashes come from the registry and do not depend on any price.
        for (CommodityRegistry.Clash clash : registry.report().clashes()) {
            failures.putIfAbsent("clash " + clash.item() + " " + clash.dropped() + " " + clash.droppedFile(),
                new GuardReport.Failure(GuardReport.Kind.CLASH, clash.dropped(), clash.item(), "", "", 0, clash.kept()));
        }

        List<GuardReport.Failure> listed = new ArrayList<>(failures.values());
        // Kind sorts in its declaration order in GuardReport.Kind.
        listed.sort(Comparator.comparing(GuardReport.Failure::kind)
            .thenComparing(GuardReport.Failure::commodity)
            .thenComparing(GuardReport.Failure::recipe));
        // Truncation keeps the first MAX_FAILURES in sorted order. buyOff and sellOff are never
        // truncated.
        if (listed.size() > MAX_FAILURES) {
            listed = listed.subList(0, MAX_FAILURES);
        }
        // all.size() also counts recipes left out because of an empty tag.
        return new GuardReport(listed, buyOff, sellOff, registry.commodities().size(),
            all.size(), input.recipesSkipped(), checked.size(), input.depth());
    }

    /**
     * A recipe with its tag ingredients already resolved against the tags.
     */
    private record Prepared(GuardRecipe recipe, List<List<String>> options) {}

    /**
     * The cheapest known way to hold one of an item.
     *
     * @param perUnit minimum spend, in reference items, for one unit
     * @param via     the recipe that produced the item, or null for a direct buy
     * @param from    how the inputs were themselves sourced
     * @param steps   recipe steps needed to make it; 0 for a direct buy
     * @param commodity the commodity bought from the Houses for a direct buy;
     *                  null for a crafted item
     */
    private record Cost(Ratio perUnit, GuardRecipe via, List<Cost> from, int steps, String commodity) {
    }

    /**
     * Cheapest cost per item within input.depth() recipe steps of a direct buy, starting from
     * commodities the Houses sell that are not sold off. As it goes, it records chain failures and
     * buy-offs for results in houseBuys, and adds each recipe compared against a bid to checked.
     */
    private static Map<String, Cost> costs(
        Input input,
        List<Prepared> prepared,
        Set<String> sellOff,
        Map<String, CommodityDefinition> houseBuys,
        Map<String, GuardReport.Failure> failures,
        Set<String> buyOff,
        Set<String> checked
    ) {
        CommodityRegistry registry = input.registry();

        Map<String, Cost> cost = new HashMap<>();
        // An item listed by several commodities takes the cost of the last one in registry order.
        for (CommodityDefinition commodity : registry.commodities()) {
            if (registry.npcSells(commodity) && !sellOff.contains(commodity.key())) {
                // An ask below one is priced as one item.
                Cost bought = new Cost(
                    Ratio.of(Math.max(1, input.quotes().ask(commodity))), null, List.of(), 0, commodity.key());
                for (String id : registry.itemsOf(commodity.key())) {
                    cost.put(id, bought);
                }
            }
        }
        // With nothing to buy, no recipe can be reached.
        if (cost.isEmpty()) {
            return cost;
        }

        // Keep the cheapest chain per buy-off and recipe, so the report names the
        // cheapest spend found.
        Map<String, Ratio> witness = new HashMap<>();

        // Each pass reads only the previous pass's costs and writes into a copy, so a chain grows
        // by at most one recipe per pass. At depth 3 the search reaches items at most three
        // recipes away from a direct buy.
        for (int step = 1; step <= input.depth(); step++) {
            Map<String, Cost> next = new HashMap<>(cost);
            boolean improved = false;
            for (Prepared entry : prepared) {
                GuardRecipe recipe = entry.recipe();
                Ratio spend = Ratio.ZERO;
                List<Cost> from = new ArrayList<>(recipe.inputs().size());
                int depth = 0;
                boolean reachable = true;
                for (int slot = 0; slot < recipe.inputs().size(); slot++) {
                    Cost best = null;
                    for (String item : entry.options().get(slot)) {
                        Cost known = cost.get(item);
                        // Strict comparison: on a tie, the earlier option in the ingredient's list
                        // is used.
                        if (known != null && (best == null || known.perUnit().lessThan(best.perUnit()))) {
                            best = known;
                        }
                    }
                    if (best == null) {
                        reachable = false;
                        break;
                    }
                    // Example: a best cost of 3/2 per unit and a count of 4 add 6 to the spend.
                    spend = spend.plus(best.perUnit().times(recipe.inputs().get(slot).count()));
                    from.add(best);
                    // The chain's step count is the deepest input's steps plus one for this
                    // recipe.
                    depth = Math.max(depth, best.steps());
                }
                if (!reachable) {
                    continue;
                }

                CommodityDefinition buyer = houseBuys.get(recipe.result());
                if (buyer != null) {
                    checked.add(recipe.id());
                    Ratio revenue = Ratio.of(input.quotes().bid(buyer)).times(recipe.count());
                    // Break-even fails: revenue equal to spend is a failure.
                    if (!revenue.lessThan(spend)) {
                        String loop = "chain " + buyer.key() + " " + recipe.id();
                        // A later pass can find a cheaper spend for the same buyer and recipe, and
                        // only then is the failure replaced.
                        Ratio last = witness.get(loop);
                        if (last == null || spend.lessThan(last)) {
                            witness.put(loop, spend);
                            failures.put(loop,
                                new GuardReport.Failure(GuardReport.Kind.CHAIN, buyer.key(), recipe.id(),
                                    spend.text(), revenue.text(), depth + 1, ""));
                        }
                        // The Houses pay at least what the inputs cost, so they
                        // stop buying this commodity.
                        buyOff.add(buyer.key());
                    }
                }

                // Example: a spend of 6 with a result count of 4 gives 3/2 per unit. Only a
                // strictly cheaper cost replaces a known one, so a direct buy keeps its place on a
                // tie.
                Ratio per = spend.dividedBy(recipe.count());
                Cost existing = next.get(recipe.result());
                if (existing == null || per.lessThan(existing.perUnit())) {
                    next.put(recipe.result(), new Cost(per, recipe, List.copyOf(from), depth + 1, null));
                    improved = true;
                }
            }
            // Stop early once a pass improves nothing.
            cost = next;
            if (!improved) {
                break;
            }
        }
        return cost;
    }

    /**
     * Collects the commodities bought directly at the bottom of a chain. Costs are built only from
     * earlier costs, so the tree has no cycles and the recursion goes only as deep as the chain's
     * steps.
     */
    private static void leaves(Cost cost, Set<String> out) {
        if (cost.via() == null) {
            if (cost.commodity() != null) {
                out.add(cost.commodity());
            }
            return;
        }
        for (Cost input : cost.from()) {
            leaves(input, out);
        }
    }
}
