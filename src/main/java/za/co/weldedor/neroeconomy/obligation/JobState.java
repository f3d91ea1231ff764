package za.co.weldedor.neroeconomy.obligation;

import java.util.Locale;

/** Lifecycle shared by jobs and auctions. */
public enum JobState {
    OPEN, CLAIMED, FULFILLED, EXPIRED;

    public String translationKey() {
        // The key comes from the constant name. CLAIMED maps to
        // command.neroeconomy.job_state.claimed.
        return "command.neroeconomy.job_state." + name().toLowerCase(Locale.ROOT);
    }
}
