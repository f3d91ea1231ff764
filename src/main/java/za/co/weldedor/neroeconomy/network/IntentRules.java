package za.co.weldedor.neroeconomy.network;

/**
 * Pure trust decisions applied to client intents, kept free of Minecraft types.
 */
public final class IntentRules {
    /** 8 blocks of reach, squared. */
    public static final double MAX_DISTANCE_SQR = 64.0;

    private IntentRules() { }

    /**
     * Whether an anchor block entity still anchors the menu: present, in the same level, and
     * at a non-negative squared distance within {@link #MAX_DISTANCE_SQR}.
     */
    public static boolean anchored(boolean blockEntityPresent, boolean sameLevel, double distanceSqr) {
        // NaN fails both comparisons, so a NaN distance is rejected along with negatives.
        return blockEntityPresent
                && sameLevel
                && distanceSqr >= 0.0
                && distanceSqr <= MAX_DISTANCE_SQR;
    }

    /**
     * IntentGuard.mayAct passes the menu's stillValid result as the last argument.
     */
    public static boolean mayAct(boolean alive, boolean spectator, boolean openedThisMenu, boolean anchored) {
        return alive && !spectator && openedThisMenu && anchored;
    }

    /**
     * The menu an intent addresses: the open menu must be the expected class and carry the
     * intent's container id, so an intent for an older window is dropped.
     */
    public static boolean addressed(boolean openMenuOfExpectedClass, int openContainerId, int requestedContainerId) {
        // Both must hold; a matching id on a menu of another class is still rejected.
        return openMenuOfExpectedClass && openContainerId == requestedContainerId;
    }
}
