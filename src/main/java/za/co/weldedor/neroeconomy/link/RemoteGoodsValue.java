/*
 * Puts a credit value on goods lots from a unit value times a count, added up over a list. Pricing
 * normalises its inputs, and unitValue picks a floor or a commodity price raised by any live
 * price. Both the multiply and the add saturate at Long.MAX_VALUE.
 */
package za.co.weldedor.neroeconomy.link;

import java.util.List;
import java.util.function.ToLongFunction;

import za.co.weldedor.neroeconomy.commodity.CommodityDefinition;
import za.co.weldedor.neroeconomy.commodity.CommodityRegistry;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.house.HousePricing;

/** Pure value of goods lots from commodity prices and configured floors, saturating on overflow. */
public final class RemoteGoodsValue {
    private RemoteGoodsValue() {}

    public record Pricing(CommodityRegistry commodities,
                          ToLongFunction<String> liveMillis,
                          long floor,
                          long modifiedFloor) {
        /**
         * A null registry becomes UNAVAILABLE, a null live source returns -1 (no live price), and
         * both floors are raised to at least 1.
         */
        public Pricing {
            if (commodities == null) commodities = CommodityRegistry.UNAVAILABLE;
            if (liveMillis == null) liveMillis = key -> -1L;
            floor = Math.max(1L, floor);
            modifiedFloor = Math.max(1L, modifiedFloor);
        }
    }

    /**
     * Saturating multiply: an overflow returns Long.MAX_VALUE instead of wrapping.
     */
    private static long times(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    public static long unitValue(Pricing pricing, String item, int payload) {
        // Unknown items are worth the plain floor when payload is 0 and the modified floor
        // otherwise.
        long value = payload == 0 ? pricing.floor() : pricing.modifiedFloor();
        CommodityDefinition commodity = item == null ? null : pricing.commodities().forItem(item);
        if (commodity != null) {
            long reference = commodity.referencePrice();
            long live = pricing.liveMillis().applyAsLong(commodity.key());
            // Live prices are in milli units, and ceilDiv rounds any fraction up to a whole unit;
            // a live price only ever raises the reference.
            if (live > 0L) reference = Math.max(reference, Math.ceilDiv(live, HousePricing.MILLI));
            // With payload 0 the commodity price replaces the floor (at least 1); with any other
            // payload the price can never fall below the modified floor.
            value = payload == 0 ? Math.max(1L, reference) : Math.max(value, reference);
        }
        return value;
    }

    public static long of(Pricing pricing, String item, int payload, long count) {
        // A zero or negative count is worth 0.
        return count <= 0L ? 0L : times(unitValue(pricing, item, payload), count);
    }

    public static long of(Pricing pricing, List<Lot> lots) {
        long total = 0L;
        if (lots == null) return total;
        for (Lot lot : lots) {
            // Null lots and a null list add nothing.
            if (lot != null) total = plus(total, of(pricing, lot.item(), lot.payload(), lot.count()));
        }
        return total;
    }

    private static long plus(long a, long b) {
        // Saturating add for non-negative values: a = MAX_VALUE - 5 and b = 10 gives MAX_VALUE.
        return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
    }
}
