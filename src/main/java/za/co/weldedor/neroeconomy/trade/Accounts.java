package za.co.weldedor.neroeconomy.trade;

import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;

/**
 * Converts between player ids and the ledger's account ids, and parses
 * account keys.
 */
public final class Accounts {

    private Accounts() {
    }

    /** The ledger account for a player, or {@code null} for a {@code null} player. */
    public static AccountId of(UUID player) {
        return player == null ? null : new PlayerAccountId(player);
    }

    /** The player behind an account, or {@code null} for any other account. */
    public static UUID player(AccountId account) {
        // A null account fails the pattern match and gives null.
        return account instanceof PlayerAccountId player ? player.playerId() : null;
    }

    public static boolean system(AccountId account) {
        return account instanceof SystemAccountId;
    }

    /**
     * The account a {@code kind:value} key encodes, or {@code null} when the
     * key is neither a {@code system} nor a well-formed {@code player} key.
     */
    public static AccountId parse(String key) {
        if (key == null) {
            return null;
        }
        // The split is at the first colon only, so the value part may itself contain colons.
        int colon = key.indexOf(':');
        // This rejects both a key with no colon (-1) and a key with an empty kind (0).
        if (colon < 1) {
            return null;
        }
        String kind = key.substring(0, colon);
        String rest = key.substring(colon + 1);
        if ("system".equals(kind)) {
            // Whatever SystemAccountId.parse returns for the value is passed straight back.
            return SystemAccountId.parse(rest);
        }
        if (!"player".equals(kind)) {
            return null;
        }
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed value, and that
            // becomes null here.
            return new PlayerAccountId(UUID.fromString(rest));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
