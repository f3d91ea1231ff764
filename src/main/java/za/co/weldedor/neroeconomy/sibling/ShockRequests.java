package za.co.weldedor.neroeconomy.sibling;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Decodes requests for market shocks.
 *
 * <p>A request is honoured only from a configured source namespace, only when that source is
 * loaded, only for a well-formed scope key, and only within the configured bounds.</p>
 */
public final class ShockRequests {

    /** The request channel path. */
    public static final String PATH = "market_shock_request";

    /** A shock scope key, optionally prefixed with {@code #}, such as {@code #minecraft:overworld}. */
    private static final Pattern KEY =
            Pattern.compile("#?[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}");

    public enum Kind {
        IGNORE,
        APPLY,
        CLEAR
    }

    /**
     * A request reduced to a concrete action, or to a reason for refusal.
     *
     * @param kind whether to apply, clear, or ignore the request
     * @param key the shock scope, empty when ignored
     * @param multiplier the multiplier for an apply, otherwise 1.0
     * @param minutes the clamped duration for an apply, otherwise zero
     * @param why short reason code
     */
    public record Decision(Kind kind, String key, double multiplier, long minutes, String why) {
        static Decision ignore(String why) {
            return new Decision(Kind.IGNORE, "", 1.0, 0, why);
        }
    }

    private ShockRequests() {}

    /**
     * Decodes one request.
     *
     * @param namespace the sender's namespace
     * @param path the incoming channel path
     * @param scope the shock scope key
     * @param value the multiplier scaled by one thousand
     * @param threshold the requested duration in minutes
     * @param risen whether the request opens rather than clears the shock
     * @param allowedSources the configured source namespaces
     * @param loaded whether a namespace is loaded
     * @param maxDurationMinutes the configured maximum duration
     * @param activeShocks current active shock count
     * @param maxActiveShocks configured active shock bound
     * @param refresh whether the scope is already shocked
     * @return a decision already clamped by the configured bounds
     */
    public static Decision decode(String namespace, String path, String scope, long value, long threshold,
            boolean risen, Set<String> allowedSources, Predicate<String> loaded, long maxDurationMinutes,
            int activeShocks, int maxActiveShocks, boolean refresh) {
        // Checked first, so a message on any other channel is ignored before its sender or
        // contents are looked at.
        if (!PATH.equals(path)) return Decision.ignore("channel");
        // Only configured sources are accepted.
        if (namespace == null || allowedSources == null || !allowedSources.contains(namespace)) {
            return Decision.ignore("source");
        }
        // The source must also be loaded.
        if (loaded == null || !loaded.test(namespace)) return Decision.ignore("not loaded");
        // Malformed scopes never become a key.
        if (scope == null || !KEY.matcher(scope).matches()) return Decision.ignore("scope");
        // A clear needs only an accepted source and a well-formed scope. The multiplier, duration
        // and active-shock bound do not apply, so a clear still passes when the shock limit is
        // reached.
        if (!risen) return new Decision(Kind.CLEAR, scope, 1.0, 0, "clear");
        if (value <= 0) return Decision.ignore("multiplier");
        if (threshold < 1 || maxDurationMinutes < 1) return Decision.ignore("duration");
        // Refreshing a scope that is already shocked adds no new shock, so it passes at the bound.
        // A bound of zero or below refuses every new scope.
        if (!refresh && activeShocks >= maxActiveShocks) return Decision.ignore("too many shocks");
        // The multiplier is scaled down by one thousand, so 1500 becomes 1.5. The duration is
        // capped: 90 requested against a maximum of 60 gives 60.
        return new Decision(Kind.APPLY, scope, value / 1000.0, Math.min(threshold, maxDurationMinutes),
                "apply");
    }

    /**
     * Parses the comma-separated list of source namespaces, keeping valid ids other than this
     * mod's own, up to 64 entries.
     */
    public static Set<String> parseSources(String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null) return out;
        for (String piece : text.split(",")) {
            String id = piece.trim();
            // The 64 limit counts distinct ids kept, because repeats collapse in the set. Blank
            // pieces fail validation. Order follows first appearance.
            if (out.size() < 64 && SiblingRules.validModId(id) && !"neroeconomy".equals(id)) {
                out.add(id);
            }
        }
        return out;
    }
}
