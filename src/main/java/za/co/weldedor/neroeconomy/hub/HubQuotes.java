/*
 * Prices a hub buy, sell or bid before any balance is touched, or names the reason it would be
 * refused. Each method checks its preconditions in a fixed order, and the first one that fails
 * returns a refused quote whose numbers are all zero. Amounts use exact multiplication and
 * addition, so an overflow turns into a TOO_LARGE refusal instead of wrapping. Fee amounts come
 * from Fees.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.List;

import za.co.weldedor.neroeconomy.book.BookSection;
import za.co.weldedor.neroeconomy.economy.Fees;

/**
 * What the hub will charge before it touches a balance, and why it would refuse.
 */
public final class HubQuotes {
    private static final String PREFIX = "gui.neroeconomy.hub.quote.";
    /** Basket goes to the buyer's inventory. */
    public static final String BUY_INVENTORY = PREFIX + "buy_inventory";
    /** Same charge, but the basket goes to the vault. */
    public static final String BUY_VAULT = PREFIX + "buy_vault";
    public static final String SELL = PREFIX + "sell";
    public static final String BID = PREFIX + "bid";
    public static final String INVALID = PREFIX + "refused.invalid";
    public static final String TOO_LARGE = PREFIX + "refused.too_large";
    public static final String OUT_OF_STOCK = PREFIX + "refused.out_of_stock";
    public static final String OWN_LISTING = PREFIX + "refused.own_listing";
    public static final String NOT_HOLDING = PREFIX + "refused.not_holding";
    public static final String UNKNOWN_ITEM = PREFIX + "refused.unknown_item";
    public static final String UNTRADEABLE = PREFIX + "refused.untradeable";
    public static final String NO_ROOM = PREFIX + "refused.no_room";

    /** Every key a quote can come back with. */
    public static final List<String> KEYS = List.of(
            BUY_INVENTORY, BUY_VAULT, SELL, BID,
            INVALID, TOO_LARGE, OUT_OF_STOCK, OWN_LISTING, NOT_HOLDING,
            UNKNOWN_ITEM, UNTRADEABLE, NO_ROOM);

    /**
     * On success, total is the amount charged or escrowed and net is the amount that moves to or
     * from the player's position; listingFee is reported separately.
     */
    public record Quote(boolean ok, String key, long quantity, long unit, long total,
                        long fee, long listingFee, long net, boolean toVault) {
        static Quote refused(String key) {
            return new Quote(false, key, 0, 0, 0, 0, 0, 0, false);
        }
    }

    private HubQuotes() {}

    // at most 2304 units per quote
    private static boolean quantityOk(long quantity) {
        // Rejects zero and negative quantities as well as ones above the order cap.
        return quantity >= 1 && quantity <= BookSection.MAX_ORDER_QUANTITY;
    }

    /** Pure: prices buying from a listing, or names why the buy is refused. */
    public static Quote buy(long buyerUnit, long sellerUnit, long stock, boolean own,
                            long quantity, double feePercent, boolean fits, boolean vaultRoom) {
        // Checks run invalid input, own listing, stock, then room, so a bad quantity is reported
        // ahead of every other reason.
        if (!quantityOk(quantity) || buyerUnit < 1 || sellerUnit < 1) return Quote.refused(INVALID);
        if (own) return Quote.refused(OWN_LISTING);
        if (quantity > stock) return Quote.refused(OUT_OF_STOCK);
        // Inventory fit wins over vault room: if fits is false but the vault has room, the basket
        // goes to the vault.
        if (!fits && !vaultRoom) return Quote.refused(NO_ROOM);
        try {
            long total = Math.multiplyExact(buyerUnit, quantity);
            // The fee is taken on the seller's unit price times quantity, while the buyer pays
            // buyerUnit times quantity. For example, 3 units at a buyer price of 10 gives a total
            // of 30, and that same 30 is also the net.
            long fee = Fees.fee(Math.multiplyExact(sellerUnit, quantity), feePercent);
            return new Quote(true, fits ? BUY_INVENTORY : BUY_VAULT,
                    quantity, buyerUnit, total, fee, 0L, total, !fits);
        } catch (ArithmeticException overflow) {
            return Quote.refused(TOO_LARGE);
        }
    }

    public static Quote sell(long quantity, long unit, long available, boolean tradeable,
                             long listingFee, double feePercent) {
        if (!quantityOk(quantity) || unit < 1) return Quote.refused(INVALID);
        if (!tradeable) return Quote.refused(UNTRADEABLE);
        if (available < quantity) return Quote.refused(NOT_HOLDING);
        try {
            long gross = Math.multiplyExact(unit, quantity);
            long fee = Fees.fee(gross, feePercent);
            long listing = Fees.flat(listingFee);
            // Net is gross minus the percentage fee; the flat listing fee is reported but not
            // subtracted. For example, 4 at 5 gives a gross of 20 and a net of 20 minus the fee.
            return new Quote(true, SELL, quantity, unit, gross, fee, listing, gross - fee, false);
        } catch (ArithmeticException overflow) {
            return Quote.refused(TOO_LARGE);
        }
    }

    public static Quote bid(long quantity, long unit, boolean known, boolean tradeable,
                            long listingFee) {
        if (!quantityOk(quantity) || unit < 1) return Quote.refused(INVALID);
        if (!known) return Quote.refused(UNKNOWN_ITEM);
        if (!tradeable) return Quote.refused(UNTRADEABLE);
        try {
            long escrow = Math.multiplyExact(unit, quantity);
            long listing = Fees.flat(listingFee);
            // A bid escrows unit times quantity and charges escrow plus the listing fee: 4 at 5
            // with listing L gives a total of 20 + L and a net of 20, with no percentage fee.
            return new Quote(true, BID, quantity, unit, Math.addExact(escrow, listing), 0L, listing,
                    escrow, false);
        } catch (ArithmeticException overflow) {
            return Quote.refused(TOO_LARGE);
        }
    }
}
