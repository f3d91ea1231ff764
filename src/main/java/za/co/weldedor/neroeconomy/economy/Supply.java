/*
 * Tracks how much money has been created and destroyed, summed per transaction reason, both
 * all-time and for a single current day. mint and burn first run the matching can-check, then roll
 * the day counters forward before adding to the all-time and today maps. Totals are not cached but
 * recomputed by summing the maps on each call. The package-private day, by-reason and restore
 * methods let saved state be read out and written back.
 */
package za.co.weldedor.neroeconomy.economy;

import java.util.EnumMap;
import java.util.Map;

/** Mint/burn ledger kept per reason, with per-day counters. */
public final class Supply {
  private final EnumMap<TransactionType, Long> minted = new EnumMap<>(TransactionType.class);
  private final EnumMap<TransactionType, Long> burned = new EnumMap<>(TransactionType.class);
  private final EnumMap<TransactionType, Long> mintedToday = new EnumMap<>(TransactionType.class);
  private final EnumMap<TransactionType, Long> burnedToday = new EnumMap<>(TransactionType.class);
  /**
   * Day the today-maps belong to; it starts at 0 until roll or restoreDay sets it.
   */
  private long day;

  public long net() {
    return mintedTotal() - burnedTotal();
  }

  public long mintedTotal() {
    return sum(minted);
  }

  public long burnedTotal() {
    return sum(burned);
  }

  public long mintedToday(long today) {
    // A different day means the stored counters are stale, so 0 is reported without clearing them.
    return today == day ? sum(mintedToday) : 0L;
  }

  public long burnedToday(long today) {
    return today == day ? sum(burnedToday) : 0L;
  }

  public Map<TransactionType, Long> mintedByReason() {
    return new EnumMap<>(minted);
  }

  public Map<TransactionType, Long> burnedByReason() {
    return new EnumMap<>(burned);
  }

  /** Pure precheck mirroring {@link #mint}'s success conditions. */
  public boolean canMint(TransactionType reason, long amount) {
    if (reason == null || !reason.mints() || amount < 0) {
      return false;
    }
    long total = mintedTotal();
    // Both the minted total and the net must stay within a long: with 100 minted and 30 burned,
    // amount may be at most MAX_VALUE minus 100.
    return Long.MAX_VALUE - total >= amount && Long.MAX_VALUE - (total - burnedTotal()) >= amount;
  }

  /** Pure precheck mirroring {@link #burn}'s success conditions. */
  public boolean canBurn(TransactionType reason, long amount) {
    // The net() >= amount check stops the net going below zero: with 100 minted and 30 burned, at
    // most 70 can be burned.
    return reason != null && reason.burns() && amount >= 0
        && Long.MAX_VALUE - burnedTotal() >= amount && net() >= amount;
  }

  public boolean mint(TransactionType reason, long amount, long today) {
    if (!canMint(reason, amount)) {
      return false;
    }
    // A zero amount succeeds without touching the day or the maps.
    if (amount == 0) {
      return true;
    }
    // The roll must come first, or a day change would clear the amount just added along with the
    // old day's counters.
    roll(today);
    minted.merge(reason, amount, Long::sum);
    mintedToday.merge(reason, amount, Long::sum);
    return true;
  }

  public boolean burn(TransactionType reason, long amount, long today) {
    if (!canBurn(reason, amount)) {
      return false;
    }
    if (amount == 0) {
      return true;
    }
    roll(today);
    burned.merge(reason, amount, Long::sum);
    burnedToday.merge(reason, amount, Long::sum);
    return true;
  }

  /** Clears the per-day counters when the day changes. */
  public void roll(long today) {
    if (today == day) {
      return;
    }
    day = today;
    mintedToday.clear();
    burnedToday.clear();
  }

  long day() {
    return day;
  }

  Map<TransactionType, Long> mintedTodayByReason() {
    return new EnumMap<>(mintedToday);
  }

  Map<TransactionType, Long> burnedTodayByReason() {
    return new EnumMap<>(burnedToday);
  }

  void restore(boolean mint, boolean today, TransactionType reason, long amount) {
    // Entries that mint or burn could not have produced are skipped silently, as are amounts that
    // would push the target map's sum past MAX_VALUE.
    if (reason == null || amount <= 0 || (mint ? !reason.mints() : !reason.burns())) {
      return;
    }
    EnumMap<TransactionType, Long> target =
        mint ? (today ? mintedToday : minted) : (today ? burnedToday : burned);
    if (Long.MAX_VALUE - sum(target) < amount) {
      return;
    }
    target.merge(reason, amount, Long::sum);
  }

  void restoreDay(long savedDay) {
    // Only sets the day; the today-maps are not cleared, so they must be restored to match it.
    day = savedDay;
  }

  private static long sum(Map<TransactionType, Long> values) {
    long total = 0;
    for (long value : values.values()) {
      total += value;
    }
    return total;
  }
}
