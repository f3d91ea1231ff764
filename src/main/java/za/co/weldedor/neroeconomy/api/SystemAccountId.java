/*
 * Accepts as system accounts three fixed names or "house/" followed by 1 to 64 characters drawn
 * from lower-case letters, digits, underscore, dot and hyphen. The compact constructor throws on
 * anything else, while parse returns null instead. house() builds the prefixed form, so a house id
 * goes through the same check.
 */
package za.co.weldedor.neroeconomy.api;

/**
 * Reserved system accounts owned by NeroEconomy.
 *
 * <p>Besides the built-in identifiers, dynamic house accounts use the reserved
 * {@code house/<id>} namespace.</p>
 */
public record SystemAccountId(String value) implements AccountId {
    public static final String KIND = "system";
    private static final String HOUSE_PREFIX = "house/";
    private static final int MAX_HOUSE_ID_LENGTH = 64;

    public static final SystemAccountId RESERVE = new SystemAccountId("reserve");
    public static final SystemAccountId ESCROW = new SystemAccountId("escrow");
    public static final SystemAccountId EXCHANGE = new SystemAccountId("exchange");

    public SystemAccountId {
        if (!valid(value)) throw new IllegalArgumentException("Invalid system account");
    }

    /**
     * An id that breaks the rules throws; for example, house("Main") fails on the capital letter.
     */
    public static SystemAccountId house(String id) {
        return new SystemAccountId(HOUSE_PREFIX + id);
    }

    public static SystemAccountId parse(String value) {
        return valid(value) ? new SystemAccountId(value) : null;
    }

    public boolean isHouse() {
        // A prefix test is enough here, because every instance has already passed valid().
        return value.startsWith(HOUSE_PREFIX);
    }

    @Override public String kind() { return KIND; }

    private static boolean valid(String value) {
        if (value == null) return false;
        // The fixed names are accepted before the prefix rule applies, so they need no "house/"
        // prefix.
        if (value.equals("reserve") || value.equals("escrow") || value.equals("exchange")) {
            return true;
        }
        if (!value.startsWith(HOUSE_PREFIX)) return false;
        // Counts only the part after the prefix, so "house/" alone has length 0 and is rejected.
        int length = value.length() - HOUSE_PREFIX.length();
        if (length < 1 || length > MAX_HOUSE_ID_LENGTH) return false;
        for (int index = HOUSE_PREFIX.length(); index < value.length(); index++) {
            char c = value.charAt(index);
            boolean allowed = c >= 'a' && c <= 'z'
                    || c >= '0' && c <= '9'
                    || c == '_' || c == '.' || c == '-';
            if (!allowed) return false;
        }
        return true;
    }
}
