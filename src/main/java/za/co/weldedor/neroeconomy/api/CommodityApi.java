package za.co.weldedor.neroeconomy.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.commodity.CommodityData;
import za.co.weldedor.neroeconomy.commodity.CommodityDefaults;
import za.co.weldedor.neroeconomy.commodity.CommodityDefinition;
import za.co.weldedor.neroeconomy.commodity.CommodityRegistry;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.house.HouseData;
import za.co.weldedor.neroeconomy.house.HouseDefinition;
import za.co.weldedor.neroeconomy.house.HouseRegistry;
import za.co.weldedor.neroeconomy.house.HouseSection;
import za.co.weldedor.neroeconomy.market.MarketSavedData;

/**
 * Public commodity model and default-commodity registration for producer
 * integrations.
 */
public final class CommodityApi {
    private CommodityApi() {}

    /** Read-only view of a commodity definition. The key is a tag when it starts with '#'. */
    public record CommodityView(
            String key,
            List<String> items,
            long referencePrice,
            long npcAsk,
            long npcBid,
            boolean npcSells,
            boolean npcBuys,
            long npcDailySupply,
            long npcDailyDemand,
            long perAccountDailyBuy,
            long perAccountDailySell,
            CommodityClass commodityClass,
            String house,
            String sector) {
        public CommodityView {
            // Copies the list so the view cannot change later. List.copyOf throws on a null list
            // or on null elements.
            items = List.copyOf(items);
        }

        public boolean tag() {
            // Assumes a non-empty key. On an empty key, charAt(0) throws instead of returning
            // false.
            return key.charAt(0) == '#';
        }
    }

    /** True if this pristine stack resolves to a configured commodity. */
    public static boolean isCommodity(MinecraftServer server, ItemStack stack) {
        return commodity(server, stack).isPresent();
    }

    public static Optional<CommodityView> commodity(MinecraftServer server, ItemStack stack) {
        // A stack that fails MarketSavedData.pristine resolves to empty even when its item is in
        // the table.
        if (server == null || stack == null || stack.isEmpty() || !MarketSavedData.pristine(stack)) {
            return Optional.empty();
        }
        // Only the item's registry id reaches the lookup. Beyond the pristine check, nothing else
        // on the stack affects the result.
        return commodity(server, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /** Resolve an item through the active commodity table. */
    public static Optional<CommodityView> commodity(MinecraftServer server, String itemId) {
        if (server == null || itemId == null) {
            return Optional.empty();
        }
        CommodityRegistry registry = CommodityData.forServer(server);
        // A null definition means the item is not in the active table.
        CommodityDefinition def = registry.forItem(itemId);
        return def == null ? Optional.empty() : Optional.of(view(registry, def));
    }

    /** Immutable snapshot of all commodities. */
    public static List<CommodityView> commodities(MinecraftServer server) {
        if (server == null) return List.of();
        CommodityRegistry registry = CommodityData.forServer(server);
        List<CommodityView> out = new ArrayList<>(registry.commodities().size());
        for (CommodityDefinition def : registry.commodities()) {
            out.add(view(registry, def));
        }
        // Returns an unmodifiable copy, so callers cannot change the result.
        return List.copyOf(out);
    }

    // --- Per-commodity houses: live, read-only market quotes ------------- //

    /** A marketplace's identity and its working-capital pool, read-only. */
    public record HouseView(String id, String nameKey, long workingCapital) {}

    /**
     * One commodity's live house market, read-only.
     *
     * <p>{@code key} is the commodity table's key (item id or {@code #tag});
     * {@code house} is its marketplace. {@code ask}/{@code bid} are the
     * current prices and {@code stock} the units on offer.
     * {@code sells}/{@code buys} say whether each side currently trades.
     */
    public record HouseQuote(String key,
                             String house,
                             long referencePrice,
                             long referenceMillis,
                             long ask,
                             long bid,
                             boolean sells,
                             boolean buys,
                             long stock,
                             long askQuantity,
                             long bidQuantity) {}

    /**
     * A player's remaining daily budget for one commodity key: how much more
     * they could buy ({@code buy}) or sell ({@code sell}) today.
     */
    public record DailyRemaining(String key, long buy, long sell) {}

    /** All marketplaces, as an immutable snapshot. */
    public static List<HouseView> houses(MinecraftServer server) {
        if (server == null) return List.of();
        HouseRegistry registry = HouseData.forServer(server);
        List<HouseView> out = new ArrayList<>();
        for (HouseDefinition house : registry.houses()) {
            out.add(new HouseView(house.id(), house.nameKey(), house.workingCapital()));
        }
        // An unmodifiable snapshot. Later house changes do not show up in it.
        return List.copyOf(out);
    }

    /**
     * The live quote for {@code itemId}, resolved through the commodity table
     * like {@link #commodity}. Empty when the item is unknown to the table or
     * the houses have no quote for it.
     */
    public static Optional<HouseQuote> houseQuote(MinecraftServer server, String itemId) {
        if (server == null || itemId == null) {
            return Optional.empty();
        }
        // Houses are quoted by the definition key, not by the item id. Every item resolving to the
        // same tag key therefore gets the same quote.
        CommodityDefinition def = CommodityData.forServer(server).forItem(itemId);
        if (def == null) {
            return Optional.empty();
        }
        return EconomyStore.get(server).houses().quote(def.key()).map(CommodityApi::houseQuote);
    }

    /** The quote's reference price, or empty when there is no quote. */
    public static OptionalLong referencePrice(MinecraftServer server, String itemId) {
        Optional<HouseQuote> quote = houseQuote(server, itemId);
        return quote.isPresent() ? OptionalLong.of(quote.get().referencePrice()) : OptionalLong.empty();
    }

    /** The current bid (price users can sell at), or empty when the house does not buy. */
    public static OptionalLong bid(MinecraftServer server, String itemId) {
        Optional<HouseQuote> quote = houseQuote(server, itemId);
        // A house that does not buy and a bid of zero or less both give empty. Callers never
        // receive a non-positive bid.
        return quote.isPresent() && quote.get().buys() && quote.get().bid() > 0L
                ? OptionalLong.of(quote.get().bid()) : OptionalLong.empty();
    }

    /** The current ask (price users can buy at), or empty when the house does not sell. */
    public static OptionalLong ask(MinecraftServer server, String itemId) {
        Optional<HouseQuote> quote = houseQuote(server, itemId);
        // A house that does not sell and an ask of zero or less both give empty. Callers never
        // receive a non-positive ask.
        return quote.isPresent() && quote.get().sells() && quote.get().ask() > 0L
                ? OptionalLong.of(quote.get().ask()) : OptionalLong.empty();
    }

    /**
     * Mod-registered default commodity. Nullable fields may be left null.
     * {@code key} may be a concrete item id or a {@code #namespace:tag}.
     */
    public record CommoditySpec(
            String key,
            long referencePrice,
            CommodityClass commodityClass,
            Long npcDailySupply,
            Long npcDailyDemand,
            Long perAccountDailyBuy,
            Long perAccountDailySell,
            Double elasticity,
            Double recovery,
            String house,
            String sector) {}

    /**
     * Every outcome except ACCEPTED is a refusal reported by CommodityDefaults.
     */
    public enum Registration { ACCEPTED, BAD_CALLER, BAD_KEY, FOREIGN_KEY, INVALID, TOO_LATE, TOO_MANY }

    public static Registration registerDefault(String callerModId, CommoditySpec spec) {
        // The caller's mod id is passed through, so CommodityDefaults can check the key against
        // the caller.
        return CommodityDefaults.GAME.register(callerModId, spec);
    }

    /** Ask the commodity layer to ignore one concrete item. */
    public static Registration exclude(String callerModId, String itemId) {
        return CommodityDefaults.GAME.exclude(callerModId, itemId);
    }

    private static HouseQuote houseQuote(HouseSection.Quote quote) {
        // The reference price comes from referenceMillis divided by 1000, rounded half up. For
        // example, 12_499 gives 12 and 12_500 gives 13.
        return new HouseQuote(quote.key(), quote.house(),
                Math.round(quote.referenceMillis() / 1000.0d), quote.referenceMillis(),
                quote.ask(), quote.bid(), quote.sells(), quote.buys(), quote.stock(),
                quote.askQuantity(), quote.bidQuantity());
    }

    /**
     * The player's remaining daily budget for one commodity. Empty when the
     * item does not resolve through the commodity table.
     */
    public static Optional<DailyRemaining> remainingToday(MinecraftServer server, UUID player, String itemId) {
        if (server == null || player == null || itemId == null) {
            return Optional.empty();
        }
        CommodityDefinition def = CommodityData.forServer(server).forItem(itemId);
        if (def == null) {
            return Optional.empty();
        }
        EconomyStore store = EconomyStore.get(server);
        // The ledger's clock is used so the daily window matches the store's. Index 0 is the buy
        // budget and index 1 is the sell budget, matching DailyRemaining's order.
        long[] left = store.houses().remainingToday(player, def.key(), store.ledger().now());
        return Optional.of(new DailyRemaining(def.key(), left[0], left[1]));
    }

    private static CommodityView view(CommodityRegistry registry, CommodityDefinition def) {
        // The item list and the NPC sell/buy flags come from the registry, not from the definition
        // itself.
        return new CommodityView(def.key(), registry.itemsOf(def.key()), def.referencePrice(),
                def.ask(), def.bid(), registry.npcSells(def), registry.npcBuys(def),
                def.npcDailySupply(), def.npcDailyDemand(), def.perAccountDailyBuy(),
                def.perAccountDailySell(), def.commodityClass(), def.house(), def.sector());
    }
}
