/*
 * Identifies a player's account by a non-null UUID; its kind is "player" and its value is the
 * UUID's string form.
 */
package za.co.weldedor.neroeconomy.api;

import java.util.UUID;

/** Account identity for a player UUID. */
public record PlayerAccountId(UUID playerId) implements AccountId {
    public PlayerAccountId {
        if (playerId == null) throw new IllegalArgumentException("playerId");
    }

    @Override public String kind() { return "player"; }
    @Override public String value() { return playerId.toString(); }
}
