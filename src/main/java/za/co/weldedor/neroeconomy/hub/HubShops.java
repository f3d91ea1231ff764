/*
 * Lists the player's owned shops for the hub's shops tab and carries out that tab's row actions.
 * lines() joins each owned location from ShopOwnershipState with the owner's player-shop listing
 * at that same location and, when its chunk is already loaded, the live shop block entity. build
 * pages those lines through ShopPages, and signature hashes the same lines so a caller can tell
 * when the tab's content changed. The price, map-listing and open actions each look the shop up
 * again by the location carried in the row, rather than trusting what the client showed.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.block.PlayerShopBlockEntity;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.market.ListingSource;
import za.co.weldedor.neroeconomy.market.MarketListing;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.shop.ShopOwnershipState;
import za.co.weldedor.neroeconomy.shop.ShopSweep;

/**
 * Shop-tab projections - NeroEconomy.
 *
 * <p>Row verbs read fresh server state first, so stale client rows degrade to a message; opening a
 * shop additionally re-anchors at the shop BlockEntity.</p>
 */
final class HubShops {

    /**
     * One day in milliseconds, used to turn a listing's idle time into whole days.
     */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private final ServerPlayer player;

    HubShops(ServerPlayer player) {
        this.player = player;
    }

    private MinecraftServer server() {
        return player.level().getServer();
    }

    private UUID self() {
        return player.getUUID();
    }

    private void say(String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args));
    }

    /** The loaded shop at a ledger location, or null when its chunk is cold/absent. */
    private PlayerShopBlockEntity loaded(String location) {
        ShopSweep.Location at = ShopSweep.parse(location);
        if (at == null) {
            return null;
        }
        Identifier dim = Identifier.tryParse(at.dimension());
        if (dim == null) {
            return null;
        }
        ServerLevel level = server().getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        if (level == null) {
            return null;
        }
        BlockPos pos = BlockPos.of(at.packedPosition());
        // Shifting a block coordinate right by 4 gives its chunk coordinate, including for
        // negatives: x = 17 gives chunk 1 and x = -1 gives chunk -1.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return null;
        }
        return level.getBlockEntity(pos) instanceof PlayerShopBlockEntity shop ? shop : null;
    }

    /**
     * Builds one line per owned location, in the order ShopOwnershipState returns them; owned
     * locations that fail to parse are dropped.
     */
    private List<ShopPages.ShopLine> lines() {
        long now = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        Map<String, MarketListing> listings = new HashMap<>();
        for (MarketListing listing : MarketSavedData.get(server()).listingsOf(self())) {
            // Only player-shop listings, never demo placeholders.
            if (listing.source() == ListingSource.PLAYER_SHOP && !listing.demo()) {
                // Keyed by location so each owned shop can find its listing; if two such listings
                // share a location, the later one wins.
                listings.put(listing.location(), listing);
            }
        }
        List<ShopPages.ShopLine> out = new ArrayList<>();
        for (String location : ShopOwnershipState.get(server()).locationsOf(self())) {
            ShopSweep.Location at = ShopSweep.parse(location);
            if (at == null) {
                continue;
            }
            BlockPos pos = BlockPos.of(at.packedPosition());
            MarketListing listing = listings.get(location);
            PlayerShopBlockEntity shop = loaded(location);
            // Counts as in reach only when the chunk is loaded, the player may manage the shop and
            // IntentGuard says the player is anchored at it, the same test open applies.
            boolean inReach = shop != null && shop.canManage(self()) && IntentGuard.anchored(player, shop);
            // The listing's price comes first, then the loaded shop's own price, and 0 when
            // neither exists.
            long price = listing != null ? listing.baseUnitPrice() : shop != null ? shop.price() : 0L;
            // Whole days since the listing's last activity, rounded down; 3.5 days gives 3. Both a
            // missing listing and a zero timestamp give 0, and a timestamp in the future is
            // clamped to 0.
            long idle = listing != null && listing.lastActivityAt() > 0L
                    ? Math.max(0L, now - listing.lastActivityAt()) / DAY_MILLIS : 0L;
            out.add(new ShopPages.ShopLine(
                    location,
                    listing == null ? "" : listing.itemId().toString(),
                    at.dimension(),
                    pos.getX(), pos.getY(), pos.getZ(),
                    listing == null ? 0L : listing.availableQuantity(),
                    price,
                    idle,
                    inReach,
                    shop != null,
                    ShopOwnershipState.get(server()).listedOnMaps(location)));
        }
        return out;
    }

    HubPages.Built build(int page) {
        return ShopPages.build(new ShopPages.ShopView(lines(),
                EconomyConfig.SHOP_LISTING_MAX_IDLE_DAYS.get()), page);
    }

    /**
     * Rebuilds every line and hashes them, so a change in any field, including reach and load
     * state, gives a different value.
     */
    long signature() {
        return Objects.hash(lines());
    }

    /**
     * Row items hold the shop's location string, as set by ShopPages.build.
     */
    void price(HubPages.RowRef row, long price) {
        PlayerShopBlockEntity shop = loaded(row.item());
        if (shop == null) {
            say("gui.neroeconomy.hub.shop.not_loaded");
            return;
        }
        if (!shop.canManage(self())) {
            say("gui.neroeconomy.hub.shop.not_yours");
            return;
        }
        shop.setPrice(price);
        // A shop without a market listing id is still repriced; there is just no listing to mark
        // as active.
        if (shop.listingId() != null) {
            MarketSavedData.get(server()).touchShop(shop.listingId());
        }
        // Reports shop.price() as read back after setting it, rather than the requested price.
        say("gui.neroeconomy.hub.shop.priced", shop.price());
    }

    void mapListing(HubPages.RowRef row, boolean listed) {
        // The ownership state both checks the owner and stores the flag; a false result is
        // reported to the player as a shop that is not theirs.
        if (!ShopOwnershipState.get(server()).setListedOnMaps(row.item(), self(), listed)) {
            say("gui.neroeconomy.hub.shop.not_yours");
            return;
        }
        say(listed ? "gui.neroeconomy.hub.shop.map_listed" : "gui.neroeconomy.hub.shop.map_unlisted");
    }

    void open(HubPages.RowRef row) {
        PlayerShopBlockEntity shop = loaded(row.item());
        if (shop == null || !shop.canManage(self()) || !IntentGuard.anchored(player, shop)) {
            say("gui.neroeconomy.hub.shop.not_in_reach");
            return;
        }
        player.openMenu(shop);
    }
}
