package za.co.weldedor.neroeconomy.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.neroeconomy.market.ListingSource;
import za.co.weldedor.neroeconomy.market.MarketListing;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.shop.ShopOwnershipState;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapCard;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapLayerInfo;
import za.co.weldedor.nerolandcore.map.MapLayerProvider;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapLayerSink;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapScope;
import za.co.weldedor.nerolandcore.map.MapViewer;

/**
 * {@code neroeconomy:my_shops} - every shop the viewer owns in the viewed dimension, each carrying an
 * orders card for its listing when one is known - and {@code neroeconomy:listed_shops}, the listed
 * shops inside the viewed bounds. The layer id selects the data.
 */
public final class ShopMapLayers implements MapLayerProvider {

    /**
     * Logger for the map layers, used only when registration with Core fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger("NeroEconomy/Map");

    /**
     * Owner-scoped layer id; it also selects the own-shops branch of query and counts against its
     * own sink limit.
     */
    public static final Identifier MY_SHOPS = Identifier.fromNamespaceAndPath("neroeconomy", "my_shops");

    /** Listed shops, shown to every viewer. */
    public static final Identifier LISTED_SHOPS = Identifier.fromNamespaceAndPath("neroeconomy", "listed_shops");

    static final Identifier ICON = Identifier.fromNamespaceAndPath("neroeconomy", "my_shop");

    static final Identifier LISTED_ICON = Identifier.fromNamespaceAndPath("neroeconomy", "listed_shop");

    /**
     * Module, section and parameter name identifying the orders card. The card carries one listing
     * id under CARD_PARAM_LISTING.
     */
    static final String CARD_MODULE = "neroeconomy";

    static final String CARD_SECTION = "orders";

    static final String CARD_PARAM_LISTING = "listing";

    /**
     * The order here is the order Core receives; each layer's scope controls which viewers get it.
     */
    private static final List<MapLayerInfo> LAYERS = List.of(
            MapLayerInfo.of(MY_SHOPS, "map.layer.neroeconomy.my_shops", ICON, MapScope.OWNER),
            MapLayerInfo.of(LISTED_SHOPS, "map.layer.neroeconomy.listed_shops", LISTED_ICON, MapScope.PUBLIC));

    private final Function<MinecraftServer, ShopIndex> stores;

    private final Function<MinecraftServer, ListedIndex> listed;

    private final Function<MinecraftServer, ListingIndex> listings;

    /**
     * Without a listed index the listed layer is always empty, because List::of yields no
     * locations.
     */
    ShopMapLayers(Function<MinecraftServer, ShopIndex> stores) {
        this(stores, server -> List::of);
    }

    ShopMapLayers(Function<MinecraftServer, ShopIndex> stores,
                  Function<MinecraftServer, ListedIndex> listed) {
        // Without a listing index every lookup misses, so own-shop markers carry no card.
        this(stores, listed, server -> owner -> Map.of());
    }

    ShopMapLayers(Function<MinecraftServer, ShopIndex> stores,
                  Function<MinecraftServer, ListedIndex> listed,
                  Function<MinecraftServer, ListingIndex> listings) {
        this.stores = stores;
        this.listed = listed;
        this.listings = listings;
    }

    /**
     * Hands the layers to WeldeDor Core, backed by the shop ownership and market saved data. A Core
     * that cannot take the registration is logged and skipped rather than failing NeroEconomy.
     */
    public static void register() {
        try {
            // A null server maps to a null index, which query treats as "no data" for that layer.
            MapLayerRegistry.register(new ShopMapLayers(
                    server -> server == null ? null : ShopOwnershipState.get(server)::locationsOf,
                    server -> server == null ? null : ShopOwnershipState.get(server)::listedLocations,
                    server -> server == null ? null
                            : owner -> shopListings(MarketSavedData.get(server).listingsOf(owner), owner)));
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught too, so a missing or mismatched Core class only logs a
            // warning.
            LOG.warn("NeroEconomy map layer not registered ({})", e.getClass().getSimpleName());
        }
    }

    @Override
    public String modId() {
        return "neroeconomy";
    }

    @Override
    public List<MapLayerInfo> layers() {
        return LAYERS;
    }

    @Override
    public void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink) {
        // Any null argument yields no markers at all.
        if (viewer == null || dimension == null || bounds == null || sink == null) {
            return;
        }
        // Listed shops are emitted first and do not depend on the owner index, so they still
        // appear when the store is null.
        listedShops(viewer, dimension, bounds, sink);
        ShopIndex store = stores.apply(viewer.server());
        if (store == null) {
            return;
        }
        List<BlockPos> shops = shopsOf(store, viewer.id(), dimension);
        // With no known viewer position, distance is measured from the bounds centre at y 64.
        BlockPos from = viewer.position().orElse(
                new BlockPos(bounds.centreX(), 64, bounds.centreZ()));
        // Nearest first, so a sink that fills up drops the farthest shops. Unlike the listed
        // layer, ties have no secondary order.
        shops.sort(Comparator.comparingDouble(p -> p.distSqr(from)));
        // The viewer's own listings are read only once there is a marker to decorate.
        Map<String, String> own = shops.isEmpty() ? Map.of() : ownListings(viewer);
        // Rebuilds the "dimension|packedlong" key form used in listing locations, so own.get can
        // match a position to its listing.
        String prefix = dimension.identifier() + "|";
        for (BlockPos pos : shops) {
            if (sink.isFull(MY_SHOPS)) {
                return;
            }
            // The marker id is built from the coordinates, for example "shop/10_64_-5", so it is
            // unique per position within the layer.
            sink.marker(MapMarker.builder("shop/" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ(),
                            MY_SHOPS, dimension, pos)
                    .label(MapLabel.translatable("map.neroeconomy.my_shop"))
                    .card(shopCard(own.get(prefix + pos.asLong())))
                    .build());
        }
    }

    private Map<String, String> ownListings(MapViewer viewer) {
        ListingIndex index = listings.apply(viewer.server());
        if (index == null) {
            return Map.of();
        }
        Map<String, String> own = index.shopListingsOf(viewer.id());
        // A null map from the index is treated as having no listings.
        return own == null ? Map.of() : own;
    }

    /**
     * The orders card for one shop, or {@code null} when its listing cannot be identified.
     */
    static MapCard shopCard(String listingId) {
        String id = listingId(listingId);
        return id == null ? null
                : MapCard.of(CARD_MODULE, CARD_SECTION).withParam(CARD_PARAM_LISTING, id);
    }

    /**
     * The listing id in canonical {@link UUID#toString()} form when the value is a well formed UUID in
     * canonical grouping, ignoring case and surrounding whitespace; otherwise {@code null}.
     */
    static String listingId(String value) {
        // 36 is the length of a canonical UUID string. Anything longer is rejected before parsing.
        if (value == null || value.isBlank() || value.length() > 36) {
            return null;
        }
        try {
            UUID id = UUID.fromString(value.strip());
            String canonical = id.toString();
            // UUID.fromString also accepts short groupings such as "1-2-3-4-5". Their toString
            // differs from the input, so they are rejected here. Hex case is ignored, and the
            // lowercase canonical form is returned.
            return canonical.equalsIgnoreCase(value.strip()) ? canonical : null;
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    /**
     * Listing ids of {@code owner}'s player-shop listings, keyed by the raw
     * {@link MarketListing#location()}; the first listing per location is kept. Demo rows are excluded.
     */
    static Map<String, String> shopListings(List<? extends MarketListing> rows, UUID owner) {
        // Insertion order follows the rows, and putIfAbsent keeps the first id per location.
        Map<String, String> out = new LinkedHashMap<>();
        if (rows == null || owner == null) {
            return out;
        }
        for (MarketListing row : rows) {
            if (row != null && !row.demo() && row.source() == ListingSource.PLAYER_SHOP
                    && owner.equals(row.seller()) && row.location() != null && !row.location().isEmpty()) {
                out.putIfAbsent(row.location(), row.listingId().toString());
            }
        }
        return out;
    }

    private void listedShops(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink) {
        ListedIndex index = listed.apply(viewer.server());
        if (index == null) {
            return;
        }
        List<BlockPos> shops = new ArrayList<>();
        for (BlockPos pos : decode(index.listedLocations(), dimension)) {
            // Only X and Z are tested against the bounds; Y is ignored.
            if (bounds.contains(pos.getX(), pos.getZ())) {
                shops.add(pos);
            }
        }
        BlockPos centre = new BlockPos(bounds.centreX(), 64, bounds.centreZ());
        // The packed-long tie-break gives shops at equal distance a fixed order from query to
        // query.
        shops.sort(Comparator.comparingDouble((BlockPos p) ->
                p.distSqr(centre)).thenComparingLong(BlockPos::asLong));
        for (BlockPos pos : shops) {
            if (sink.isFull(LISTED_SHOPS)) {
                return;
            }
            // The "listed_shop/" prefix keeps these ids distinct from own-shop ids at the same
            // position.
            sink.marker(MapMarker.builder("listed_shop/" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ(),
                            LISTED_SHOPS, dimension, pos)
                    .label(MapLabel.translatable("map.neroeconomy.listed_shop"))
                    .build());
        }
    }

    /** The viewer's shop positions in {@code dimension}. */
    static List<BlockPos> shopsOf(ShopIndex store, UUID viewer, ResourceKey<Level> dimension) {
        if (store == null || viewer == null || dimension == null) {
            // The list is mutable because query sorts the result in place.
            return new ArrayList<>();
        }
        return decode(store.locationsOf(viewer), dimension);
    }

    /**
     * Decodes {@code level|packedpos} locations belonging to {@code dimension}, skipping those of
     * another dimension rather than failing.
     */
    static List<BlockPos> decode(List<String> locations, ResourceKey<Level> dimension) {
        List<BlockPos> out = new ArrayList<>();
        if (locations == null || dimension == null) {
            return out;
        }
        // The trailing "|" stops one dimension id from matching another that merely starts with
        // it.
        String prefix = dimension.identifier() + "|";
        for (String location : locations) {
            if (!location.startsWith(prefix)) {
                continue;
            }
            try {
                // The text after the prefix is a BlockPos packed long, unpacked with BlockPos.of.
                out.add(BlockPos.of(Long.parseLong(location.substring(prefix.length()))));
            } catch (NumberFormatException ignored) {
                // A corrupt key is dropped, not thrown, like a wrong-dimension one.
            }
        }
        return out;
    }

    /** Owner-keyed view of {@code ShopOwnershipState}. */
    @FunctionalInterface
    interface ShopIndex {
        List<String> locationsOf(UUID owner);
    }

    /** Canonical globally listed shop locations. */
    @FunctionalInterface
    interface ListedIndex {
        List<String> listedLocations();
    }

    /** Listing ids of one player's shops, for the orders card. See {@link #shopListings}. */
    @FunctionalInterface
    interface ListingIndex {
        Map<String, String> shopListingsOf(UUID owner);
    }
}
