package za.co.weldedor.neroeconomy.vault;

/**
 * Decides how many items a vault slot may keep.
 */
public final class VaultSlotRule {
    private VaultSlotRule() {}

    /**
     * How much of {@code seen} may stay: anything past {@code agreed} stays only once accepted,
     * otherwise the slot falls back to {@code agreed}.
     */
    public static int mayStay(int agreed, int seen, boolean accepted) {
        // Example: agreed 16 and seen 20 give 16 when not accepted and 20 when accepted. A seen
        // value of 10 gives 10 either way.
        return seen > agreed && !accepted ? agreed : seen;
    }
}
