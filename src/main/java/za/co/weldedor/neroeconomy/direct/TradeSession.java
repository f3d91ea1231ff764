/*
 * Holds the state of one two-player trade: the credits each side offers, each side's confirmation,
 * a revision counter and the phase. The phase runs OPEN, then LOCKED, then DONE, and a trade can
 * be CANCELLED from OPEN or LOCKED. Any edit to goods or credits clears both confirmations and
 * bumps the revision. confirm only counts when the caller quotes the current revision, so nobody
 * confirms terms they have not seen. Once both sides confirm, the session locks for LOCK_MILLIS,
 * and the caller checks due and then reports swapped or swapRefused. None of the methods
 * synchronize.
 */
package za.co.weldedor.neroeconomy.direct;

import java.util.Locale;
import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.trade.Accounts;

public final class TradeSession {

    public static final long LOCK_MILLIS = 3_000L;

    /**
     * Upper bound for one side's credit offer, checked here in setCredits and again by
     * TradeSwap.execute.
     */
    public static final long MAX_CREDITS = 1_000_000_000_000L;

    private final AccountId first;
    private final AccountId second;

    public enum Side {

        FIRST, SECOND;

        public Side other() {
            return this == FIRST ? SECOND : FIRST;
        }
    }

    public enum Phase {

        OPEN, LOCKED, DONE, CANCELLED
    }

    public enum Change {

        APPLIED,

        UNCHANGED,

        STALE_REQUEST,

        STALE_REVISION,

        LOCKED,

        CLOSED,

        INVALID
    }

    public enum CancelReason {

        CLOSED, OUT_OF_RANGE, DIED, DISCONNECTED, NOT_ALLOWED, STOPPED;

        public String translationKey() {
            return "message.neroeconomy.direct_trade.cancelled." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Asked by setCredits and confirm with the side's player and the request id. A false answer
     * makes them return STALE_REQUEST without changing any state.
     */
    @FunctionalInterface
    public interface RequestGate {

        boolean fresh(UUID player, UUID requestId);
    }

    private final long[] credits = new long[2];
    private final boolean[] confirmed = new boolean[2];

    private Phase phase = Phase.OPEN;
    private int revision;
    private long lockedUntil;
    private CancelReason cancelReason;

    /**
     * Both accounts must resolve to a player through Accounts.player and must differ, otherwise
     * construction throws.
     */
    public TradeSession(AccountId first, AccountId second) {
        if (first == null || second == null || first.equals(second)
                || Accounts.player(first) == null || Accounts.player(second) == null) {
            throw new IllegalArgumentException("trade sides");
        }
        this.first = first;
        this.second = second;
    }

    public AccountId account(Side side) {
        return side == Side.FIRST ? first : second;
    }

    /**
     * Returns null for an account that is on neither side.
     */
    public Side sideOf(AccountId account) {
        if (first.equals(account)) {
            return Side.FIRST;
        }
        if (second.equals(account)) {
            return Side.SECOND;
        }
        return null;
    }

    public Phase phase() {
        return phase;
    }

    public long credits(Side side) {
        return credits[side.ordinal()];
    }

    public boolean confirmed(Side side) {
        return confirmed[side.ordinal()];
    }

    public CancelReason cancelReason() {
        return cancelReason;
    }

    public int revision() {
        return revision;
    }

    public boolean editable() {
        return phase == Phase.OPEN;
    }

    public boolean over() {
        return phase == Phase.DONE || phase == Phase.CANCELLED;
    }

    public long lockRemaining(long now) {
        return phase == Phase.LOCKED ? Math.max(0L, lockedUntil - now) : 0L;
    }

    /**
     * Becomes true at the instant lockedUntil is reached, the same instant lockRemaining counts
     * down to. Outside LOCKED, it is false and lockRemaining is 0.
     */
    public boolean due(long now) {
        return phase == Phase.LOCKED && now >= lockedUntil;
    }

    public Change goodsChanged(Side side) {
        if (side == null) {
            return Change.INVALID;
        }
        if (over()) {
            return Change.CLOSED;
        }
        if (phase == Phase.LOCKED) {
            return Change.LOCKED;
        }

        // Goods are not stored here, so a goods edit only clears both confirmations and bumps the
        // revision that confirm checks.
        changed();
        return Change.APPLIED;
    }

    public Change setCredits(Side side, long amount, UUID requestId, RequestGate gate) {
        if (side == null || requestId == null || gate == null) {
            return Change.INVALID;
        }
        if (over()) {
            return Change.CLOSED;
        }
        if (phase == Phase.LOCKED) {
            return Change.LOCKED;
        }
        if (amount < 0 || amount > MAX_CREDITS) {
            return Change.INVALID;
        }
        // The gate is asked only after the phase and range checks pass.
        if (!gate.fresh(Accounts.player(account(side)), requestId)) {
            return Change.STALE_REQUEST;
        }

        // Sending the same amount again returns UNCHANGED without clearing confirmations, so a
        // repeated send does not undo the other side's confirm.
        if (credits[side.ordinal()] == amount) {
            return Change.UNCHANGED;
        }
        credits[side.ordinal()] = amount;
        changed();
        return Change.APPLIED;
    }

    private void changed() {
        confirmed[0] = false;
        confirmed[1] = false;
        revision++;
    }

    public Change confirm(Side side, int seenRevision, UUID requestId, RequestGate gate, long now) {
        if (side == null || requestId == null || gate == null) {
            return Change.INVALID;
        }
        if (over()) {
            return Change.CLOSED;
        }
        if (phase == Phase.LOCKED) {
            return Change.LOCKED;
        }
        // If the other side changed credits after this client read revision 4, the revision is now
        // 5 and this confirm gets STALE_REVISION.
        if (seenRevision != revision) {
            return Change.STALE_REVISION;
        }
        if (confirmed[side.ordinal()]) {
            return Change.UNCHANGED;
        }
        if (!gate.fresh(Accounts.player(account(side)), requestId)) {
            return Change.STALE_REQUEST;
        }

        confirmed[side.ordinal()] = true;

        if (confirmed[0] && confirmed[1]) {
            phase = Phase.LOCKED;
            // The second confirmation locks the trade until now + 3000, clamped at Long.MAX_VALUE
            // to avoid overflow.
            lockedUntil = Long.MAX_VALUE - now < LOCK_MILLIS ? Long.MAX_VALUE : now + LOCK_MILLIS;
        }
        return Change.APPLIED;
    }

    public Change withdraw(Side side) {
        if (side == null) {
            return Change.INVALID;
        }
        if (over()) {
            return Change.CLOSED;
        }
        if (phase == Phase.LOCKED) {
            return Change.LOCKED;
        }
        if (!confirmed[side.ordinal()]) {
            return Change.UNCHANGED;
        }
        // Clears only this side's flag and leaves the revision alone, so the other side's
        // confirmation still stands.
        confirmed[side.ordinal()] = false;
        return Change.APPLIED;
    }

    public boolean cancel(CancelReason reason) {
        if (over()) {
            return false;
        }
        phase = Phase.CANCELLED;
        // A null reason is stored as CLOSED, so cancelReason is non-null after any successful
        // cancel.
        cancelReason = reason == null ? CancelReason.CLOSED : reason;
        confirmed[0] = false;
        confirmed[1] = false;
        return true;
    }

    public boolean swapped() {
        if (phase != Phase.LOCKED) {
            return false;
        }
        phase = Phase.DONE;
        return true;
    }

    /**
     * A refused swap reopens the trade with both confirmations cleared and a new revision, so both
     * sides must confirm again.
     */
    public boolean swapRefused() {
        if (phase != Phase.LOCKED) {
            return false;
        }
        phase = Phase.OPEN;
        changed();
        return true;
    }
}
