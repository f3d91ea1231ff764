/*
 * Holds the exchange tuning values as an immutable record, with limits and rates kept as integer
 * basis points and the reversion, volume-nudge and shock-gain rates kept as fractions from 0 to 1.
 * Instances come from DEFAULTS or from fromConfig, which reads live config and turns percents into
 * these units. The compact constructor checks every instance, and the with methods copy the record
 * with one group of fields changed, so each copy is checked again. The lookup helpers pick the
 * steady or risky limit for a stock type and the rate for a bond term.
 */
package za.co.weldedor.neroeconomy.exchange;

import za.co.weldedor.neroeconomy.api.StockType;
import za.co.weldedor.neroeconomy.config.EconomyConfig;

/** Tuning for exchange price limits, volume nudges, shocks, price floor and bond rates. */
public record ExchangeSettings(
    boolean enabled,
    int stepLimitSteadyBps,
    int stepLimitRiskyBps,
    int dayLimitSteadyBps,
    int dayLimitRiskyBps,
    int haltSteps,
    double reversion,
    double volumeNudgeCap,
    long volumeScale,
    long volumePairCap,
    long volumeAccountCap,
    double shockGain,
    double minShock,
    double maxShock,
    int floorBps,
    int bondRate1DayBps,
    int bondRate3DayBps,
    int bondRate7DayBps) {

  /**
   * Percent defaults go through bps before storage, so 2.0 percent becomes 200 basis points.
   */
  public static final double DEFAULT_STEP_LIMIT_STEADY_PERCENT = 2.0D;
  public static final double DEFAULT_STEP_LIMIT_RISKY_PERCENT = 6.0D;
  public static final double DEFAULT_DAY_LIMIT_STEADY_PERCENT = 10.0D;
  public static final double DEFAULT_DAY_LIMIT_RISKY_PERCENT = 40.0D;
  public static final int DEFAULT_HALT_STEPS = 6;
  /**
   * DEFAULTS writes this value as the fraction 0.0005 (percent divided by 100), as fromConfig
   * does; the volume nudge cap of 0.5 percent becomes 0.005 and the shock step of 1.0 percent
   * becomes 0.01 the same way.
   */
  public static final double DEFAULT_REVERSION_PERCENT = 0.05D;
  public static final double DEFAULT_VOLUME_NUDGE_CAP_PERCENT = 0.5D;
  public static final long DEFAULT_VOLUME_SCALE = 2_000L;
  public static final long DEFAULT_VOLUME_PAIR_CAP = 250L;
  public static final long DEFAULT_VOLUME_ACCOUNT_CAP = 1_000L;
  public static final double DEFAULT_SHOCK_STEP_PERCENT = 1.0D;
  public static final double DEFAULT_FLOOR_PERCENT = 5.0D;
  public static final double DEFAULT_BOND_RATE_1_DAY_PERCENT = 0.80D;
  public static final double DEFAULT_BOND_RATE_3_DAY_PERCENT = 3.00D;
  public static final double DEFAULT_BOND_RATE_7_DAY_PERCENT = 8.00D;
  /**
   * The shock bounds are plain multipliers, not percents, so they are stored without conversion.
   */
  public static final double DEFAULT_MIN_SHOCK = 0.25D;
  public static final double DEFAULT_MAX_SHOCK = 4.0D;
  /**
   * The fractional fields are written here as literals that equal the matching percent constants
   * divided by 100.
   */
  public static final ExchangeSettings DEFAULTS =
      new ExchangeSettings(
          true,
          bps(DEFAULT_STEP_LIMIT_STEADY_PERCENT),
          bps(DEFAULT_STEP_LIMIT_RISKY_PERCENT),
          bps(DEFAULT_DAY_LIMIT_STEADY_PERCENT),
          bps(DEFAULT_DAY_LIMIT_RISKY_PERCENT),
          DEFAULT_HALT_STEPS,
          0.0005D,
          0.005D,
          DEFAULT_VOLUME_SCALE,
          DEFAULT_VOLUME_PAIR_CAP,
          DEFAULT_VOLUME_ACCOUNT_CAP,
          0.01D,
          DEFAULT_MIN_SHOCK,
          DEFAULT_MAX_SHOCK,
          bps(DEFAULT_FLOOR_PERCENT),
          bps(DEFAULT_BOND_RATE_1_DAY_PERCENT),
          bps(DEFAULT_BOND_RATE_3_DAY_PERCENT),
          bps(DEFAULT_BOND_RATE_7_DAY_PERCENT));

  /**
   * Rejects any instance with a negative count, cap or basis-point value, a fraction outside 0 to
   * 1, a minShock that is not above zero (NaN fails too), a maxShock below minShock, or an
   * infinite maxShock. For example, withShock(0.01, 0.5, 0.25) throws because 0.25 is below 0.5.
   */
  public ExchangeSettings {
    if (stepLimitSteadyBps < 0
        || stepLimitRiskyBps < 0
        || dayLimitSteadyBps < 0
        || dayLimitRiskyBps < 0
        || haltSteps < 0
        || !fraction(reversion)
        || !fraction(volumeNudgeCap)
        || volumeScale < 0L
        || volumePairCap < 0L
        || volumeAccountCap < 0L
        || !fraction(shockGain)
        || !(minShock > 0.0D)
        || maxShock < minShock
        || !Double.isFinite(maxShock)
        || floorBps < 0
        || bondRate1DayBps < 0
        || bondRate3DayBps < 0
        || bondRate7DayBps < 0) {
      throw new IllegalArgumentException("exchange settings");
    }
  }

  /**
   * Both ends are inclusive, and NaN fails both comparisons, so it is rejected.
   */
  private static boolean fraction(double value) {
    return value >= 0.0D && value <= 1.0D;
  }

  /**
   * Math.round rounds to the nearest basis point: 0.80 percent gives 80, and 0.005 percent gives
   * round(0.5), which is 1.
   */
  public static int bps(double percent) {
    return (int) Math.round(percent * 100.0D);
  }

  /**
   * The config is read at each call. max is raised to at least min, so a config maximum below the
   * minimum doesn't fail validation, but a minimum of zero or less still throws. Percent inputs
   * for the fractional fields are divided by 100, so a reversion of 0.05 becomes 0.0005.
   */
  public static ExchangeSettings fromConfig() {
    double min = EconomyConfig.MIN_PRICE_MULTIPLIER.get();
    double max = Math.max(min, EconomyConfig.MAX_PRICE_MULTIPLIER.get());
    return new ExchangeSettings(
        EconomyConfig.EXCHANGE_ENABLED.get(),
        bps(EconomyConfig.EXCHANGE_STEP_LIMIT_STEADY_PERCENT.get()),
        bps(EconomyConfig.EXCHANGE_STEP_LIMIT_RISKY_PERCENT.get()),
        bps(EconomyConfig.EXCHANGE_DAY_LIMIT_STEADY_PERCENT.get()),
        bps(EconomyConfig.EXCHANGE_DAY_LIMIT_RISKY_PERCENT.get()),
        EconomyConfig.EXCHANGE_HALT_STEPS.get(),
        EconomyConfig.EXCHANGE_REVERSION_PERCENT.get() / 100.0D,
        EconomyConfig.EXCHANGE_VOLUME_NUDGE_CAP_PERCENT.get() / 100.0D,
        EconomyConfig.EXCHANGE_VOLUME_SCALE.get(),
        EconomyConfig.EXCHANGE_VOLUME_PAIR_CAP.get(),
        EconomyConfig.EXCHANGE_VOLUME_ACCOUNT_CAP.get(),
        EconomyConfig.EXCHANGE_SHOCK_STEP_PERCENT.get() / 100.0D,
        min,
        max,
        bps(EconomyConfig.EXCHANGE_FLOOR_PERCENT.get()),
        bps(EconomyConfig.BOND_RATE_1_DAY_PERCENT.get()),
        bps(EconomyConfig.BOND_RATE_3_DAY_PERCENT.get()),
        bps(EconomyConfig.BOND_RATE_7_DAY_PERCENT.get()));
  }

  /**
   * Any value other than STEADY, including null, gets the risky limit.
   */
  public int stepLimitBps(StockType type) {
    return type == StockType.STEADY ? stepLimitSteadyBps : stepLimitRiskyBps;
  }

  public int dayLimitBps(StockType type) {
    return type == StockType.STEADY ? dayLimitSteadyBps : dayLimitRiskyBps;
  }

  public int bondRateBps(BondTerm term) {
    return switch (term) {
      case ONE_DAY -> bondRate1DayBps;
      case THREE_DAYS -> bondRate3DayBps;
      case SEVEN_DAYS -> bondRate7DayBps;
    };
  }

  /**
   * Copies every field except enabled. The new record passes through the compact constructor, so
   * it is validated again.
   */
  public ExchangeSettings withEnabled(boolean next) {
    return new ExchangeSettings(
        next,
        stepLimitSteadyBps,
        stepLimitRiskyBps,
        dayLimitSteadyBps,
        dayLimitRiskyBps,
        haltSteps,
        reversion,
        volumeNudgeCap,
        volumeScale,
        volumePairCap,
        volumeAccountCap,
        shockGain,
        minShock,
        maxShock,
        floorBps,
        bondRate1DayBps,
        bondRate3DayBps,
        bondRate7DayBps);
  }

  /**
   * Takes values that are already in basis points and a halt step count. They are not percents and
   * are not converted.
   */
  public ExchangeSettings withLimits(int stepSteady, int stepRisky, int daySteady, int dayRisky, int halt) {
    return new ExchangeSettings(
        enabled,
        stepSteady,
        stepRisky,
        daySteady,
        dayRisky,
        halt,
        reversion,
        volumeNudgeCap,
        volumeScale,
        volumePairCap,
        volumeAccountCap,
        shockGain,
        minShock,
        maxShock,
        floorBps,
        bondRate1DayBps,
        bondRate3DayBps,
        bondRate7DayBps);
  }

  /**
   * All three shock values are replaced together, so the min and max check sees a matching pair.
   */
  public ExchangeSettings withShock(double gain, double min, double max) {
    return new ExchangeSettings(
        enabled,
        stepLimitSteadyBps,
        stepLimitRiskyBps,
        dayLimitSteadyBps,
        dayLimitRiskyBps,
        haltSteps,
        reversion,
        volumeNudgeCap,
        volumeScale,
        volumePairCap,
        volumeAccountCap,
        gain,
        min,
        max,
        floorBps,
        bondRate1DayBps,
        bondRate3DayBps,
        bondRate7DayBps);
  }
}
