package za.co.weldedor.neroeconomy.exchange;

import java.util.HashMap;
import java.util.Map;

import za.co.weldedor.neroeconomy.api.AccountId;

/**
 * A small, bounded per-account rate window shared by Exchange actions. At most
 * {@link #MAX_TRACKED} accounts are tracked at once.
 */
public final class ActionLimiter {
  /**
   * Sixty-second window measured from the first action that opened it.
   */
  public static final long WINDOW_MILLIS = 60_000L;
  static final int MAX_TRACKED = 4_096;

  /** Per account: [windowStartMillis, actions used in that window]. */
  private final Map<AccountId, long[]> windows = new HashMap<>();

  /**
   * Record one action by the account at server time {@code now} and return whether it is within
   * the per-minute budget. A fixed tumbling window keeps the state two longs per account instead
   * of an unbounded timestamp queue.
   */
  public synchronized boolean allow(AccountId account, long now, int perMinute) {
    if (account == null) {
      return false;
    }
    long[] window = windows.get(account);
    // A window restarts when none exists, when it has expired, or when the clock reads earlier
    // than its start.
    if (window == null || now - window[0] >= WINDOW_MILLIS || now < window[0]) {
      // Only an untracked account can trigger eviction. Expired windows are dropped first, and if
      // the map is still full the account is denied and not tracked.
      if (window == null && windows.size() >= MAX_TRACKED) {
        windows.values().removeIf(old -> now - old[0] >= WINDOW_MILLIS || now < old[0]);
        if (windows.size() >= MAX_TRACKED) {
          return false;
        }
      }
      windows.put(account, new long[] {now, 1});
      // A zero-or-negative limit still denies: the state is recorded, the action is not allowed.
      return perMinute >= 1;
    }
    // The count includes the opening action. With perMinute 3, calls one to three pass and the
    // fourth is denied until 60 s after the window start.
    if (window[1] >= perMinute) {
      return false;
    }
    window[1] += 1;
    return true;
  }

  /** Drop one account's window. */
  public synchronized void forget(AccountId account) {
    if (account != null) {
      windows.remove(account);
    }
  }

  public synchronized void clear() {
    windows.clear();
  }

  public synchronized int tracked() {
    return windows.size();
  }
}
