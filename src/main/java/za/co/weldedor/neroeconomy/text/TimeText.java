package za.co.weldedor.neroeconomy.text;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Time phrased for a screen rather than for a machine: countdowns as a
 * translation key with two values, and wall-clock instants in UTC.
 *
 * <p>Countdowns are advanced from the time they were received rather than
 * from a wall clock, so the client never compares an expiry against its own
 * clock.
 */
public final class TimeText {

    /** Lang key for "{@code H}h {@code MM}m". */
    public static final String HOURS_MINUTES = "gui.neroeconomy.time.hours_minutes";
    /** Lang key for "{@code M}m {@code SS}s". */
    public static final String MINUTES_SECONDS = "gui.neroeconomy.time.minutes_seconds";
    /** Lang key for "{@code D}d {@code H}h". */
    public static final String DAYS_HOURS = "gui.neroeconomy.time.days_hours";

    private static final long SECOND = 1_000L;
    private static final long MINUTE = 60L;
    private static final long HOUR = 3_600L;
    private static final long DAY = 86_400L;

    private TimeText() {
    }

    /**
     * The time still to run at {@code remainingMillis}, in two units at most.
     */
    public static Remaining remaining(long remainingMillis) {
        // Negative input counts as zero, and any part of a second is dropped. For example,
        // 90_061_000 ms is 90_061 s, which shows as "25h 01m".
        long total = Math.max(0L, remainingMillis) / SECOND;
        // Days appear only from 172_800 s (two days) onward, so anything from one hour up to 47h
        // 59m is shown in hours and minutes.
        if (total >= 2 * DAY) {
            return new Remaining(DAYS_HOURS, Long.toString(total / DAY), Long.toString(total % DAY / HOUR));
        }
        if (total >= HOUR) {
            return new Remaining(HOURS_MINUTES, Long.toString(total / HOUR), pad(total % HOUR / MINUTE));
        }
        // Under an hour both values are zero-padded. For example, 65 s gives "01" and "05".
        return new Remaining(MINUTES_SECONDS, pad(total / MINUTE), pad(total % MINUTE));
    }

    /** A remaining lifetime advanced by the time that has passed since it was received. */
    public static long remainingNow(long remainingAtReceipt, long receivedAtNanos, long nowNanos) {
        // The elapsed nanoseconds are converted to whole milliseconds. A negative gap counts as
        // zero, and the result never drops below zero.
        long elapsed = Math.max(0L, nowNanos - receivedAtNanos) / 1_000_000L;
        return Math.max(0L, remainingAtReceipt - elapsed);
    }

    /** A wall-clock instant in UTC, so it reads the same for every viewer. */
    public static String utcMinutes(long wallClockMillis) {
        return UTC_MINUTES.format(Instant.ofEpochMilli(wallClockMillis));
    }

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
     */
    private static final DateTimeFormatter UTC_MINUTES =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneOffset.UTC);

    private static String pad(long value) {
        return value < 10 ? "0" + value : Long.toString(value);
    }

    /** One countdown phrased as its translation key and its two values. */
    public record Remaining(String key, String first, String second) {
    }
}
