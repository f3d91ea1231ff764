package za.co.weldedor.neroeconomy.obligation;

import java.util.UUID;

/**
 * The string form of a job target and its conventions.
 *
 * <ul>
 *   <li>{@code #...} - a tag target.</li>
 *   <li>{@code player:<uuid>} - a target naming one player.</li>
 *   <li>anything else - a plain id.</li>
 * </ul>
 */
public final class JobTargets {
    /** Longest target accepted as well formed. */
    public static final int MAX_LENGTH = 64;
    /**
     * A player target is "player:" plus a 36-character uuid, 43 characters in all, within
     * MAX_LENGTH.
     */
    public static final String TAG_PREFIX = "#";
    public static final String PLAYER_PREFIX = "player:";
    public static final String PLAYER_ENTITY = "minecraft:player";
    /** What a player-naming target is shown as to a viewer it neither names nor was issued by. */
    public static final String PLAYER_HIDDEN = "player";
    /** What a player-naming target is shown as to the named player and to the issuer. */
    public static final String PLAYER_YOU = "player:you";
    public static final String PLAYER_YOURS = "player:yours";
    private static final String LABEL_PLAYER = "gui.neroeconomy.target.player";
    private static final String LABEL_PLAYER_YOU = "gui.neroeconomy.target.player_you";
    private static final String LABEL_PLAYER_YOURS = "gui.neroeconomy.target.player_yours";

    private JobTargets() {}

    /**
     * Checks only presence and length, not which of the three forms the target takes.
     */
    public static boolean wellFormed(String target) {
        return target != null && !target.isBlank() && target.length() <= MAX_LENGTH;
    }

    public static boolean isPlayer(String target) {
        return target != null && target.startsWith(PLAYER_PREFIX);
    }

    public static boolean isTag(String target) {
        return target != null && target.startsWith(TAG_PREFIX);
    }

    /** The player-target form of {@code player}. */
    public static String player(UUID player) {
        return PLAYER_PREFIX + player;
    }

    /**
     * The form of {@code target} shown to {@code viewer}. Non-player targets pass through unchanged;
     * a player-naming target never exposes the raw uuid.
     */
    public static String visibleTo(String target, UUID issuer, UUID viewer) {
        // The issuer check comes first, so an issuer naming themselves is shown "player:yours".
        if (!isPlayer(target)) return target;
        if (viewer != null && viewer.equals(issuer)) return PLAYER_YOURS;
        // A null viewer, or anyone else, gets the bare hidden form.
        if (viewer != null && target.equals(player(viewer))) return PLAYER_YOU;
        return PLAYER_HIDDEN;
    }

    /** The translation key a player-naming target is shown under, or {@code null} for others. */
    public static String playerLabelKey(String shown) {
        if (shown == null) return null;
        if (PLAYER_YOU.equals(shown)) return LABEL_PLAYER_YOU;
        if (PLAYER_YOURS.equals(shown)) return LABEL_PLAYER_YOURS;
        // PLAYER_YOU and PLAYER_YOURS also start with "player:", so they must be matched before
        // isPlayer. Otherwise they would get the generic label.
        return PLAYER_HIDDEN.equals(shown) || isPlayer(shown) ? LABEL_PLAYER : null;
    }
}
