package za.co.weldedor.neroeconomy.market;

import java.util.Locale;

public enum CancelResult {
    CANCELLED, NOT_FOUND, NOT_CANCELLABLE, CLAIMS_FULL, REFUND_BLOCKED, FROZEN;

    /**
     * FROZEN uses the shared frozen message. Every other key comes from the constant's lowercase
     * name, so renaming a constant changes its key.
     */
    public String translationKey() {
        if (this == FROZEN) return "message.neroeconomy.frozen";
        return "command.neroeconomy.cancel." + name().toLowerCase(Locale.ROOT);
    }
}
