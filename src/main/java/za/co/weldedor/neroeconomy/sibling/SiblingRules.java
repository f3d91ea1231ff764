package za.co.weldedor.neroeconomy.sibling;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Pure validation, normalisation and policy helpers for the sibling API. */
public final class SiblingRules {

    public static final int MAX_REASONS = 32;
    public static final int MAX_KEY_LENGTH = 64;
    public static final int MAX_OVERRIDES = 256;

    /** Reserved namespaces, which never receive a budget override. */
    public static final Set<String> RESERVED = Set.of("neroeconomy", "unknown");

    private static final Pattern MOD_ID = Pattern.compile("[a-z0-9_.-]{1,64}");
    private static final Pattern REASON = Pattern.compile("[a-z0-9_]{1,32}");
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_.:/#-]{1,64}");
    // Request keys containing a run of 32 hex digits are refused.
    private static final Pattern HEX32 = Pattern.compile(".*[0-9a-fA-F]{32}.*");

    private SiblingRules() {}

    public static boolean validModId(String value) {
        return value != null && MOD_ID.matcher(value).matches();
    }

    public static boolean validReason(String value) {
        return value != null && REASON.matcher(value).matches();
    }

    public static boolean validRequestKey(String value) {
        if (value == null || !KEY.matcher(value).matches() || HEX32.matcher(value).matches()) {
            return false;
        }
        // A key that parses as a UUID is refused.
        try {
            // Dashed UUIDs contain no run of 32 hex digits, so this parse catches what HEX32
            // misses.
            UUID.fromString(value);
            return false;
        } catch (IllegalArgumentException ordinaryPseudonym) {
            return true;
        }
    }

    public static String origin(String modId, String reason) {
        return modId + "/" + reason;
    }

    public static boolean validOrigin(String value) {
        if (value == null) return false;
        int separator = value.indexOf('/');
        // The first slash splits the value. A leading slash fails separator > 0, and a reason
        // holding a further slash fails validReason.
        return separator > 0 && validModId(value.substring(0, separator))
                && validReason(value.substring(separator + 1));
    }

    /** The caller namespace recorded on an origin, or an empty value for any unsafe shape. */
    public static String originMod(String origin) {
        return validOrigin(origin) ? origin.substring(0, origin.indexOf('/')) : "";
    }

    /** Ceiling percentage fee, never zero for a positive amount, capped at the full amount. */
    public static long fee(long amount, double percent) {
        // Zero only when the amount or the percent is not positive.
        if (amount <= 0 || percent <= 0.0) return 0L;
        BigDecimal raw = BigDecimal.valueOf(amount)
                .multiply(BigDecimal.valueOf(percent))
                .divide(BigDecimal.valueOf(100L), 0, RoundingMode.CEILING);
        // Percentages over 100 are capped at the amount, so 10 at 150% gives 10. This also keeps
        // longValue in range.
        long value = raw.compareTo(BigDecimal.valueOf(amount)) >= 0 ? amount : raw.longValue();
        return Math.max(1L, value);
    }

    /** Strictly normalises and bounds an operator map of {@code modid=credits}. */
    public static Map<String, Long> parseBudgets(String raw) {
        Map<String, Long> overrides = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) return Collections.unmodifiableMap(overrides);
        for (String item : raw.split(",")) {
            // The limit counts entries actually kept, not items read.
            if (overrides.size() >= MAX_OVERRIDES) break;
            int separator = item.indexOf('=');
            // Skips items with no '=' and items that start with '='.
            if (separator <= 0) continue;
            String modId = item.substring(0, separator).trim();
            String number = item.substring(separator + 1).trim();
            // The first entry for a mod wins, and reserved namespaces never get an override.
            if (!validModId(modId) || RESERVED.contains(modId) || overrides.containsKey(modId)) continue;
            try {
                long value = Long.parseLong(number);
                // Negative budgets are dropped, so that mod falls back to the default.
                if (value >= 0L) overrides.put(modId, value);
            } catch (NumberFormatException ignored) {
                // Invalid numbers are skipped; the remaining entries still apply.
            }
        }
        return Collections.unmodifiableMap(overrides);
    }

    /** Applies a per-caller override, otherwise the configured default. */
    public static long callerLimit(String callerMod, long defaultLimit, Map<String, Long> overrides) {
        Long exception = overrides == null || callerMod == null ? null : overrides.get(callerMod);
        // A negative default or override is clamped to zero.
        return Math.max(0L, exception != null ? exception : defaultLimit);
    }
}
