package za.co.weldedor.neroeconomy.api;

import java.util.regex.Pattern;

/**
 * One named account in a sibling mod's own namespace. {@code kind} may not be
 * {@code player}, {@code system}, {@code neroeconomy}, or {@code unknown}.
 */
public record ForeignAccountId(String kind, String value) implements AccountId {
    /**
     * No ':' or '/' is allowed here, which keeps the kind separable in stableKey. Uppercase is
     * rejected.
     */
    private static final Pattern KIND = Pattern.compile("[a-z0-9_.-]{1,64}");
    /**
     * The value may contain ':' and '/'. It must be 1 to 64 lowercase characters.
     */
    private static final Pattern VALUE = Pattern.compile("[a-z0-9_.:/-]{1,64}");

    public ForeignAccountId {
        if (!validKind(kind) || !validValue(value)) {
            throw new IllegalArgumentException("Invalid foreign account");
        }
    }

    public static boolean validKind(String kind) {
        // The reserved names match the pattern, so they are rejected separately.
        return kind != null
                && KIND.matcher(kind).matches()
                && !kind.equals("player")
                && !kind.equals("system")
                && !kind.equals("neroeconomy")
                && !kind.equals("unknown");
    }

    public static boolean validValue(String value) {
        return value != null && VALUE.matcher(value).matches();
    }

    /** A checked parse that returns null instead of throwing on invalid input. */
    public static ForeignAccountId parse(String kind, String value) {
        // Validates before constructing, so bad input gives null instead of an exception.
        if (!validKind(kind) || !validValue(value)) return null;
        return new ForeignAccountId(kind, value);
    }
}
