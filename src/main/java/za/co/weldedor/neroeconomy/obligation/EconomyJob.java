package za.co.weldedor.neroeconomy.obligation;

import java.util.UUID;

/**
 * Plain value of a persisted job.
 *
 * <p>{@code claimant} is empty while the job is {@link JobState#OPEN} and a UUID string once
 * claimed; a malformed claimant reads as nobody.
 */
public record EconomyJob(UUID id, JobType type, UUID issuer, String claimant, String target,
        int quantity, String destination, long payout, long expiresAt, JobState state,
        long claimedAt) {

    /**
     * claimant, target and destination may be empty but never null. quantity and payout must be at
     * least 1.
     */
    public EconomyJob {
        if (id == null || type == null || issuer == null || claimant == null || target == null
                || quantity < 1 || destination == null || payout < 1L || expiresAt < 1L || state == null) {
            throw new IllegalArgumentException("Invalid economy job");
        }
        // A negative claim time is stored as 0, which claimDeadline treats as unset, so such a
        // claim never times out.
        if (claimedAt < 0L) claimedAt = 0L;
    }

    /** A job with no claim time recorded. */
    public EconomyJob(UUID id, JobType type, UUID issuer, String claimant, String target,
            int quantity, String destination, long payout, long expiresAt, JobState state) {
        this(id, type, issuer, claimant, target, quantity, destination, payout, expiresAt, state, 0L);
    }

    /** The claimant id, or {@code null} when the job is open or the stored token is malformed. */
    public UUID claimantId() {
        try { return claimant.isBlank() ? null : UUID.fromString(claimant); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /** The job claimed by {@code player} at {@code at}. */
    public EconomyJob claimedBy(UUID player, long at) {
        // player must be non-null. The claim time is stored as given, so 0 or less means no
        // timeout.
        return new EconomyJob(id, type, issuer, player.toString(), target, quantity, destination,
                payout, expiresAt, JobState.CLAIMED, at);
    }

    /** The same job back in the open state with no claimant. */
    public EconomyJob reopened() {
        // Clears the claimant and claim time but keeps the original expiry and payout.
        return new EconomyJob(id, type, issuer, "", target, quantity, destination, payout,
                expiresAt, JobState.OPEN, 0L);
    }

    /**
     * Keeps the state and claimant unchanged.
     */
    public EconomyJob withClaimedAt(long at) {
        return new EconomyJob(id, type, issuer, claimant, target, quantity, destination,
                payout, expiresAt, state, at);
    }

    /**
     * Keeps the claimant and claim time. Moving to OPEN this way leaves the claimant set, unlike
     * reopened().
     */
    public EconomyJob withState(JobState next) {
        return new EconomyJob(id, type, issuer, claimant, target, quantity, destination,
                payout, expiresAt, next, claimedAt);
    }
}
