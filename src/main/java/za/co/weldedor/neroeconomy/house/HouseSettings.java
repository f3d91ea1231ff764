/*
 * Tuning values for house pricing, held in basis points where the field names say so. The full
 * constructor throws IllegalArgumentException on bad values. The five-argument constructor fills
 * in min pairs 3 and day drift 1000 bps, and fromConfig reads each value from EconomyConfig.
 */
package za.co.weldedor.neroeconomy.house;

import za.co.weldedor.neroeconomy.config.EconomyConfig;

public record HouseSettings(int driftStepBps, int bandMinBps, int bandMaxBps, long minTradeValue, long accountDailyCap, int minPairs, int driftDayBps) {
   public static final int DEFAULT_MIN_PAIRS = 3;
   public static final int DEFAULT_DRIFT_DAY_BPS = 1000;
   public static final HouseSettings DEFAULTS = new HouseSettings(100, 5000, 20000, 16L, 2000L);

   public HouseSettings(int driftStepBps, int bandMinBps, int bandMaxBps, long minTradeValue, long accountDailyCap, int minPairs, int driftDayBps) {
      // The band must bracket 10000 bps, so bandMin runs from 0 to 10000 and bandMax is at least
      // 10000; minPairs must be at least 1.
      if (driftStepBps >= 0 && bandMinBps >= 0 && bandMinBps <= 10000 && bandMaxBps >= 10000 && minTradeValue >= 0L && accountDailyCap >= 0L && minPairs >= 1 && driftDayBps >= 0) {
         this.driftStepBps = driftStepBps;
         this.bandMinBps = bandMinBps;
         this.bandMaxBps = bandMaxBps;
         this.minTradeValue = minTradeValue;
         this.accountDailyCap = accountDailyCap;
         this.minPairs = minPairs;
         this.driftDayBps = driftDayBps;
      } else {
         throw new IllegalArgumentException("house settings");
      }
   }

   public HouseSettings(int driftStepBps, int bandMinBps, int bandMaxBps, long minTradeValue, long accountDailyCap) {
      this(driftStepBps, bandMinBps, bandMaxBps, minTradeValue, accountDailyCap, DEFAULT_MIN_PAIRS, DEFAULT_DRIFT_DAY_BPS);
   }

   public static HouseSettings fromConfig() {
      // Percent settings become basis points by multiplying by 100 and rounding, so 1.5 becomes
      // 150; config values out of range make the constructor throw.
      return new HouseSettings((int)Math.round(EconomyConfig.REFERENCE_DRIFT_STEP_PERCENT.get() * 100.0), (int)Math.round(EconomyConfig.REFERENCE_BAND_MIN_PERCENT.get() * 100.0), (int)Math.round(EconomyConfig.REFERENCE_BAND_MAX_PERCENT.get() * 100.0), EconomyConfig.REFERENCE_MIN_TRADE_VALUE.get(), EconomyConfig.REFERENCE_ACCOUNT_DAILY_CAP.get(), EconomyConfig.REFERENCE_MIN_PAIRS.get(), (int)Math.round(EconomyConfig.REFERENCE_DRIFT_DAY_PERCENT.get() * 100.0));
   }
}
