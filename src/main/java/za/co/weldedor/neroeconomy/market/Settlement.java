package za.co.weldedor.neroeconomy.market;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.economy.BudgetKind;
import za.co.weldedor.neroeconomy.economy.Fees;
import za.co.weldedor.neroeconomy.economy.LedgerPlan;
import za.co.weldedor.neroeconomy.economy.TransactionType;

/**
 * Works out where credits go when they change hands through the market, as
 * ledger plans built from Fees. Fees always go to the reserve.
 */
public final class Settlement {
    private Settlement() {
    }

    /**
     * Splits a base amount into the fee and the seller's proceeds. A negative
     * base counts as zero.
     */
    public static Sale sale(long base, double feePercent) {
        // A negative base is clamped to zero here, so the sale never carries a negative base.
        // Proceeds are always the clamped base minus whatever fee Fees returns.
        long total = Math.max(0L, base);
        long fee = Fees.fee(total, feePercent);
        return new Sale(total, fee, total - fee);
    }

    /**
     * base is the clamped amount, and proceeds equal base minus fee.
     */
    public record Sale(long base, long fee, long proceeds) {
    }

    /**
     * The ledger plan for a purchase. A total below the base is paid to the buyer
     * from the unbudgeted pool first; a total above the base goes to the reserve.
     * Board purchases settle through escrow, shop purchases pay the seller
     * directly, and in both cases the fee goes to the reserve.
     */
    public static LedgerPlan purchase(UUID buyerId, UUID beneficiaryId, boolean escrowed,
                                      long basePrice, long totalPrice, long listingFee) {
        PlayerAccountId buyer = new PlayerAccountId(buyerId);
        LedgerPlan.Builder plan = LedgerPlan.builder();
        // The discount is credited first, so in plan order the buyer receives it before the full
        // base price is moved out.
        if (totalPrice < basePrice) {
            plan.pay(BudgetKind.UNBUDGETED, buyer, basePrice - totalPrice,
                    TransactionType.PRICE_ADJUSTMENT);
        }
        if (escrowed) {
            plan.move(buyer, SystemAccountId.ESCROW, basePrice, TransactionType.MARKET_PURCHASE);
            // On a board purchase the fee comes out of escrow, so the buyer's own outflow here is
            // just the base price.
            plan.move(SystemAccountId.ESCROW, SystemAccountId.RESERVE, listingFee,
                    TransactionType.FEE_MARKET);
        } else {
            PlayerAccountId seller = new PlayerAccountId(beneficiaryId);
            plan.move(buyer, seller, basePrice, TransactionType.SHOP_PURCHASE);
            // In a shop sale the seller pays the fee out of the base price just received.
            plan.move(seller, SystemAccountId.RESERVE, listingFee, TransactionType.FEE_MARKET);
        }
        if (totalPrice > basePrice) {
            // Any surcharge is added after the base price and goes to the reserve, not to the
            // seller or escrow.
            plan.movePlayerFacing(buyer, SystemAccountId.RESERVE, totalPrice - basePrice,
                    TransactionType.PRICE_ADJUSTMENT);
        }
        return plan.build();
    }

    /**
     * The largest reduction allowed on a unit price, as the percentage in basis
     * points. Whole and remainder parts are computed apart to avoid overflow.
     */
    public static long discountRoom(long basePrice, double discountPercent) {
        int bps = Fees.basisPoints(discountPercent);
        if (basePrice <= 0 || bps <= 0) {
            return 0L;
        }
        // Splitting avoids forming basePrice * bps in one product. For example, base 25_000 at
        // 1_500 bps gives whole 2 * 1_500 = 3_000 and fractional 5_000 * 1_500 / 10_000 = 750, so
        // the room is 3_750. The remainder part rounds down.
        long whole = (basePrice / 10_000L) * bps;
        long fractional = (basePrice % 10_000L) * bps / 10_000L;
        return whole + fractional;
    }

    /**
     * Price rises pass through unchanged. A discount is limited to the floor, so base 1_000 at a
     * 10% cap gives a floor of 900, and a modified price of 800 becomes 900.
     */
    public static long cappedUnitPrice(long basePrice, long modifiedPrice,
                                       double maxDiscountPercent) {
        if (modifiedPrice >= basePrice) {
            return modifiedPrice;
        }
        long floor = basePrice - discountRoom(basePrice, maxDiscountPercent);
        return Math.max(modifiedPrice, floor);
    }

    /**
     * Caps the discount on the buyer's unit price, then applies it only when the
     * reserve can fund it.
     */
    public static long buyerUnitPrice(long basePrice, long modifiedPrice, long reserveBalance,
                                      double maxDiscountPercent) {
        return buyerUnitPrice(basePrice, cappedUnitPrice(basePrice, modifiedPrice,
                maxDiscountPercent), reserveBalance);
    }

    /**
     * A discount is honoured only when the reserve balance covers it; otherwise
     * the base price stands. Higher prices pass through unchanged.
     */
    public static long buyerUnitPrice(long basePrice, long modifiedPrice, long reserveBalance) {
        if (modifiedPrice >= basePrice) {
            return modifiedPrice;
        }
        long reserveSubsidy = basePrice - modifiedPrice;
        // This is all or nothing: a reserve that covers only part of the subsidy yields the full
        // base price, never a partial discount.
        return reserveSubsidy <= reserveBalance ? modifiedPrice : basePrice;
    }

    /** A buy offer locks its value in escrow and pays the listing fee to the reserve. */
    public static LedgerPlan buyOffer(UUID buyer, long reward, long listingFee) {
        PlayerAccountId account = new PlayerAccountId(buyer);
        return LedgerPlan.builder()
                .move(account, SystemAccountId.ESCROW, reward, TransactionType.MARKET_ESCROW)
                .move(account, SystemAccountId.RESERVE, listingFee, TransactionType.FEE_LISTING)
                .build();
    }

    /** A fee paid by a player into the reserve. */
    public static LedgerPlan playerFee(UUID payer, long amount, TransactionType type) {
        return LedgerPlan.of(new PlayerAccountId(payer), SystemAccountId.RESERVE, amount, type);
    }

    /** Moves a player's funds into escrow. */
    public static LedgerPlan escrow(UUID payer, long amount, TransactionType type) {
        return LedgerPlan.of(new PlayerAccountId(payer), SystemAccountId.ESCROW, amount, type);
    }

    /** Releases escrow to a player. */
    public static LedgerPlan collect(UUID beneficiary, long amount, TransactionType type) {
        return LedgerPlan.of(SystemAccountId.ESCROW, new PlayerAccountId(beneficiary), amount, type);
    }

    /** Moves a fee from escrow into the reserve. */
    public static LedgerPlan feeFromEscrow(long amount, TransactionType type) {
        return LedgerPlan.of(SystemAccountId.ESCROW, SystemAccountId.RESERVE, amount, type);
    }

    /** Funds a System Job payout into escrow from the system job budget. */
    public static LedgerPlan systemJobEscrow(long amount) {
        return LedgerPlan.pay(BudgetKind.SYSTEM_JOB, SystemAccountId.ESCROW, amount,
                TransactionType.MARKET_ESCROW);
    }

    /** Returns escrow to the reserve. */
    public static LedgerPlan escrowToReserve(long amount, TransactionType type) {
        return LedgerPlan.of(SystemAccountId.ESCROW, SystemAccountId.RESERVE, amount, type);
    }
}
