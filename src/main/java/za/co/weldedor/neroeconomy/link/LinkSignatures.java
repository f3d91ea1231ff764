/*
 * Produces long fingerprints of a player's orders page, offers and real portfolio, so a caller can
 * compare two readings and tell whether that data changed. Each method starts from 1 or from a
 * hash of totals and folds in per-entry hashes as signature * 31 + hash, in iteration order,
 * letting long overflow wrap. Only the fields folded in are covered, so a change to any other
 * field leaves the signature the same.
 */
package za.co.weldedor.neroeconomy.link;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.book.BuyOrder;
import za.co.weldedor.neroeconomy.book.SellOrder;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.exchange.ExchangeViews;
import za.co.weldedor.neroeconomy.exchange.Investing;
import za.co.weldedor.neroeconomy.market.MarketListing;
import za.co.weldedor.neroeconomy.offers.Offer;
import za.co.weldedor.neroeconomy.rules.TradeRule;

/**
 * Cheap change signatures of a player's orders, offers and portfolio, as long hashes.
 */
final class LinkSignatures {
    private LinkSignatures() {}

    /**
     * Folds sells by id and lot, buys by id, remaining count and escrow, every listing by id and
     * quantity, and rules by id and live state. The paused-all flag goes last as 1 or 0.
     */
    static long orders(EconomyStore store, UUID player) {
        AccountId account = new PlayerAccountId(player);
        long signature = 1;
        for (SellOrder order : store.book().sellsOf(account)) {
            signature = signature * 31 + Objects.hash(order.id(), order.lot());
        }
        for (BuyOrder order : store.book().buysOf(account)) {
            signature = signature * 31 + Objects.hash(order.id(), order.remaining(), order.escrow());
        }
        for (MarketListing listing : store.market().listingsOf(player)) {
            signature = signature * 31 + Objects.hash(listing.listingId(), listing.availableQuantity());
        }
        for (TradeRule rule : store.rules().rulesOf(account)) {
            signature = signature * 31 + Objects.hash(rule.id(), rule.status(), rule.paused(),
                    rule.filledToday(), rule.done(), rule.budget());
        }
        return signature * 31 + (store.rules().pausedAll(account) ? 1 : 0);
    }

    static long offers(EconomyStore store, UUID player) {
        AccountId account = new PlayerAccountId(player);
        long signature = 1;
        for (Offer offer : store.offers().receivedBy(account)) {
            // Only offer ids are folded in, so each box's signature tracks which offers it holds
            // and in what order.
            signature = signature * 31 + offer.id().hashCode();
        }
        // The constant 7 marks the boundary between the two boxes, so the inbox ids and outbox ids
        // are folded on either side of it rather than as one run.
        signature = signature * 31 + 7;
        for (Offer offer : store.offers().sentBy(account)) {
            signature = signature * 31 + offer.id().hashCode();
        }
        return signature;
    }

    // Covers the portfolio totals and last dividend, each holding's units and sellable
    // units, and each bond's maturity.
    static long portfolio(MinecraftServer server, UUID player) {
        ExchangeViews.PortfolioView view = Investing.portfolio(server, player);
        // Seeded with the hash of the totals rather than 1, so a change in value alone changes the
        // signature even when no holding or bond changes.
        long signature = Objects.hash(view.cost(), view.value(), view.bondPrincipal(),
                view.lastDividend());
        for (ExchangeViews.HoldingView holding : view.holdings()) {
            signature = signature * 31 + Objects.hash(holding.stockId(), holding.units(),
                    holding.sellableUnits());
        }
        for (ExchangeViews.BondView bond : view.bonds()) {
            signature = signature * 31 + Objects.hash(bond.id(), bond.matured());
        }
        return signature;
    }
}
