package za.co.weldedor.neroeconomy.api;

/**
 * An account that payments can be moved to or from: a built-in account or a
 * foreign account in a sibling mod's own namespace.
 */
public interface AccountId {
    /**
     * The namespace this account belongs to, for example the owning mod's id
     * for a {@link ForeignAccountId}.
     */
    String kind();

    /** The specific account within {@link #kind()}. */
    String value();

    /** {@code "<kind>:<value>"} - a stable per-account key. */
    default String stableKey() {
        // A foreign kind cannot contain ':', so the first ':' always splits the key. For example,
        // kind "mymod" and value "vault:a" give "mymod:vault:a".
        return kind() + ":" + value();
    }
}
