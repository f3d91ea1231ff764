package za.co.weldedor.neroeconomy.exchange;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The last dividend run: what was requested, what was actually paid, the fraction scale applied
 * ({@code numerator/denominator}, clamped to at most one) and how many accounts were paid.
 */
public record DividendRun(long day, long requested, long paid, long numerator, long denominator,
    int accounts) {

  static final Codec<DividendRun> CODEC = RecordCodecBuilder.create(inst -> inst.group(
      Codec.LONG.optionalFieldOf("day", Long.MIN_VALUE).forGetter(DividendRun::day),
      Codec.LONG.optionalFieldOf("requested", 0L).forGetter(DividendRun::requested),
      Codec.LONG.optionalFieldOf("paid", 0L).forGetter(DividendRun::paid),
      Codec.LONG.optionalFieldOf("numerator", 1L).forGetter(DividendRun::numerator),
      Codec.LONG.optionalFieldOf("denominator", 1L).forGetter(DividendRun::denominator),
      Codec.INT.optionalFieldOf("accounts", 0).forGetter(DividendRun::accounts)
  ).apply(inst, DividendRun::new));

  public static final DividendRun NONE = new DividendRun(Long.MIN_VALUE, 0L, 0L, 1L, 1L, 0);

  public DividendRun {
    // A denominator below 1 resets the scale to 1/1, meaning unscaled.
    if (denominator < 1) {
      numerator = 1L;
      denominator = 1L;
    }
    // The numerator is clamped into 0..denominator, so 5/3 becomes 3/3 and -1/3 becomes 0/3.
    numerator = Math.max(0L, Math.min(numerator, denominator));
    requested = Math.max(0L, requested);
    paid = Math.max(0L, paid);
    accounts = Math.max(0, accounts);
  }

  public boolean happened() {
    // Long.MIN_VALUE is the no-run marker used by NONE and the codec default.
    return day != Long.MIN_VALUE;
  }

  /** True when the payout was scaled below the requested dividend. */
  public boolean scaled() {
    return numerator < denominator;
  }

  /** Whole-percent of the requested dividend that the scale allowed. */
  public int percent() {
    // Because the numerator never exceeds the denominator, the exact ratio is at most 100 percent.
    return (int) ExchangeMath.mulDiv(numerator, 100L, denominator, false);
  }
}
