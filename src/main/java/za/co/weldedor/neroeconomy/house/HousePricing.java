/*
 * Integer price arithmetic for house quotes, with reference prices in thousandths, spreads in
 * basis points and pressure in parts per million. Asks round up and bids round down; multiplyExact
 * throws ArithmeticException rather than wrap.
 */
package za.co.weldedor.neroeconomy.house;

public final class HousePricing {
   public static final long MILLI = 1000L;
   public static final long PPM = 1000000L;
   public static final long MAX_PRESSURE = 4000000L;
   private static final long BPS = 10000L;

   private HousePricing() {
   }

   public static long ask(long refMillis, int spreadBps) {
      long reference = Math.max(1L, refMillis);
      // Ref 12000 with spread 0 gives ceil(12) = 12, which the floor+1 minimum raises to 13.
      long ask = Math.ceilDiv(Math.multiplyExact(reference, BPS + spreadBps), 10000000L);
      return Math.max(ask, Math.floorDiv(reference, MILLI) + 1L);
   }

   public static long bid(long refMillis, int spreadBps) {
      if (refMillis < 1L) {
         return 0L;
      } else {
         long bid = Math.floorDiv(Math.multiplyExact(refMillis, BPS - spreadBps), 10000000L);
         // Ref 12000 with spread 0 gives 12, which the cap cuts to 11; negative results clamp to
         // 0.
         return Math.max(0L, Math.min(bid, Math.ceilDiv(refMillis, MILLI) - 1L));
      }
   }

   public static long askWithPressure(long ask, long pressure) {
      long applied = Math.max(0L, Math.min(MAX_PRESSURE, pressure));
      // Ask 10 with pressure 250000 gives ceil(12.5) = 13.
      return Math.ceilDiv(Math.multiplyExact(ask, PPM + applied), PPM);
   }

   public static long bidWithPressure(long bid, long pressure) {
      long applied = Math.max(0L, Math.min(PPM, pressure));
      return Math.floorDiv(Math.multiplyExact(Math.max(0L, bid), PPM - applied), PPM);
   }

   public static long pressureFor(double elasticity, long units, long dailyCap) {
      if (units > 0L && dailyCap > 0L && elasticity > 0.0D) {
         double value = Math.ceil(elasticity * 1.0E6D * units / dailyCap);
         return value >= 4.0E6D ? MAX_PRESSURE : (long)value;
      } else {
         return 0L;
      }
   }

   public static long add(long pressure, long more) {
      long sum = Math.max(0L, pressure) + Math.max(0L, more);
      // A sum that overflows turns negative and is capped too.
      return sum >= 0L && sum <= MAX_PRESSURE ? sum : MAX_PRESSURE;
   }

   public static long decay(long pressure, double recovery) {
      if (pressure <= 0L) {
         return 0L;
      } else {
         double gone = Math.ceil(pressure * Math.max(0.0D, Math.min(1.0D, recovery)));
         // At least 1 goes per call: pressure 10 with recovery 0.25 drops by ceil(2.5) = 3 to 7.
         return Math.max(0L, pressure - Math.max(1L, (long)gone));
      }
   }
}
