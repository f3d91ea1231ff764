/*
 * Serves one player's auctions tab. It lists auctions from ObligationSavedData for the chosen view
 * and turns bids, cancels and new listings into store calls with chat feedback. build reads the
 * clock and the house-auction list on each call and marks any lot that belongs to a house by that
 * house's name key. signature hashes the id bits, top bid and end time of every auction the player
 * can see, plus the player's own count, so any of those changing forces a repaint. Bids and
 * creation check the market-closed flag first; cancel does not.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.Fees;
import za.co.weldedor.neroeconomy.exchange.PriceText;
import za.co.weldedor.neroeconomy.house.HouseData;
import za.co.weldedor.neroeconomy.house.HouseDefinition;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.obligation.AuctionRecord;
import za.co.weldedor.neroeconomy.obligation.HouseAuction;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.nerolandcore.progression.CoreGates;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/** Live auction browsing, bidding, and creation behind the hub shell. */
final class HubAuctions {

    private final ServerPlayer player;
    private HubAction.AuctionsView view = HubAction.AuctionsView.ALL;

    HubAuctions(ServerPlayer player) {
        this.player = player;
    }

    private MinecraftServer server() {
        return player.level().getServer();
    }

    private UUID self() {
        return player.getUUID();
    }

    private ObligationSavedData store() {
        return ObligationSavedData.get(server());
    }

    /**
     * Besides returning true, a closed market sends the player a notice, so callers can simply
     * return.
     */
    private boolean marketClosed() {
        if (!EconomyStore.get(server()).marketClosed()) {
            return false;
        }
        say("message.neroeconomy.market_closed");
        return true;
    }

    private void say(String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args));
    }

    /**
     * The player must have reached orbit to see or create interplanetary auctions.
     */
    private boolean orbit() {
        return ProgressionGates.isOpen(player, CoreGates.REACHED_ORBIT);
    }

    /**
     * The configured percent is converted to basis points and rounded to the nearest whole value.
     */
    private static long feeBasisPoints() {
        return Math.round(EconomyConfig.AUCTION_FEE_PERCENT.get() * Fees.BASIS_POINTS_PER_PERCENT);
    }

    private List<AuctionRecord> listed() {
        // MINE lists the player's own auctions and ALL lists those visible to the player. Any
        // other view gets an empty list.
        return view == HubAction.AuctionsView.MINE ? store().auctionsBy(self())
                : view == HubAction.AuctionsView.ALL ? store().auctions(player) : List.of();
    }

    HubPages.Built build(int page) {
        long now = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        ObligationSavedData store = store();
        Map<UUID, String> houses = new HashMap<>();
        // Maps each house auction's id to its house, so the loop below can badge matching lines.
        for (HouseAuction auction : store.houseAuctions(player)) {
            houses.put(auction.id(), auction.house());
        }
        List<AuctionsPages.AuctionLine> lines = new ArrayList<>();
        for (AuctionRecord auction : listed()) {
            String house = houses.get(auction.id());
            HouseDefinition definition = house == null ? null
                    : HouseData.forServer(server()).get(house);
            // The badge is empty for a plain auction. A house id missing from the registry falls
            // back to the generic server badge key.
            String houseKey = house == null ? ""
                    : definition == null
                    ? "gui.neroeconomy.hub.jobs.server_badge" : definition.nameKey();
            lines.add(new AuctionsPages.AuctionLine(auction.id(),
                    BuiltInRegistries.ITEM.getKey(auction.lot().getItem()).toString(),
                    auction.lot().getCount(), houseKey,
                    auction.highestBid(), store.minimumNextBid(auction.id()),
                    Math.max(0L, auction.endsAt() - now),
                    auction.seller().equals(self()), self().equals(auction.bidderId()),
                    auction.interplanetary()));
        }
        return AuctionsPages.build(new AuctionsPages.AuctionsView(view, lines,
                feeBasisPoints(), EconomyConfig.AUCTION_MIN_INCREMENT_PERCENT.get(),
                store.auctionsBy(self()).size(),
                EconomyConfig.MAX_AUCTIONS_PER_PLAYER.get(), orbit()), page);
    }

    long signature() {
        List<Long> state = new ArrayList<>();
        for (AuctionRecord auction : store().auctions(player)) {
            // Only the low half of each id goes into the hash, along with the bid and end time.
            state.add(auction.id().getLeastSignificantBits());
            state.add(auction.highestBid());
            state.add(auction.endsAt());
        }
        return Objects.hash(view, state, store().auctionsBy(self()).size());
    }

    HubAction.AuctionsView view() {
        return view;
    }

    void view(HubAction.AuctionsView next) {
        this.view = next;
    }

    void bid(HubPages.RowRef row, long amount) {
        if (marketClosed()) {
            return;
        }
        ObligationSavedData store = store();
        long minimum = store.minimumNextBid(row.id());
        // A negative minimum is read as an auction that cannot take bids, and is reported as
        // bid_failed.
        if (minimum < 0L) {
            say("command.neroeconomy.auction.bid_failed");
        } else if (amount < minimum) {
            say("command.neroeconomy.auction.bid_too_low", minimum);
        } else if (NeroEconomyCommon.CURRENCY_PROVIDER.lockBlocks(self(), amount)) {
            say("command.neroeconomy.funds_locked",
                    NeroEconomyCommon.CURRENCY_PROVIDER.spendable(self()),
                    EconomyConfig.STARTING_BALANCE_VEST_MINUTES.get());
        } else {
            say(store.bid(player, row.id(), amount)
                    ? "command.neroeconomy.auction.bid_placed"
                    : "command.neroeconomy.auction.bid_failed", amount);
        }
    }

    void cancel(HubPages.RowRef row) {
        CancelResult result = store().cancelAuction(server(), row.id(), self());
        say(result.translationKey());
    }

    void create(int quantity, long minimumBid, int minutes, boolean interplanetary) {
        if (marketClosed()) {
            return;
        }
        ObligationSavedData store = store();
        int cap = EconomyConfig.MAX_AUCTIONS_PER_PLAYER.get();
        if (store.auctionsBy(self()).size() >= cap) {
            say("command.neroeconomy.auction.limit_reached", cap);
            return;
        }
        // Minutes are multiplied by a long, so long durations cannot overflow int: 60 minutes adds
        // 3,600,000 ms.
        long end = NeroEconomyCommon.CURRENCY_PROVIDER.now() + minutes * 60_000L;
        AuctionRecord auction = store.createAuction(player, quantity, minimumBid,
                end, interplanetary && orbit());
        if (auction == null) {
            say("command.neroeconomy.auction.create_failed");
        } else {
            say("gui.neroeconomy.hub.auctions.created", auction.lot().getCount(),
                    auction.minimumBid(),
                    PriceText.percent((int) feeBasisPoints()).replace("+", ""));
            view = HubAction.AuctionsView.MINE;
        }
    }
}
