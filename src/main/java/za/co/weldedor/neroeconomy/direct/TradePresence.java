/*
 * Decides whether two players may keep a direct trade going and returns a Verdict that maps onto a
 * TradeSession cancel reason. The checks run in a fixed order: offline, then dead, then
 * spectating, then distance. The first condition that fails names the verdict, and a pair who are
 * both at a terminal skip the distance test.
 */
package za.co.weldedor.neroeconomy.direct;

public final class TradePresence {

    public enum Verdict {
        OK,

        OFFLINE,

        DEAD,

        SPECTATING,

        TOO_FAR;

        public boolean ok() {
            return this == OK;
        }

        /**
         * OK maps to null, so callers must test ok() before they use the reason.
         */
        public TradeSession.CancelReason cancelReason() {
            return switch (this) {
                case OK -> null;
                case OFFLINE -> TradeSession.CancelReason.DISCONNECTED;
                case DEAD -> TradeSession.CancelReason.DIED;
                case SPECTATING -> TradeSession.CancelReason.NOT_ALLOWED;
                case TOO_FAR -> TradeSession.CancelReason.OUT_OF_RANGE;
            };
        }
    }

    public record Party(boolean online, boolean alive, boolean spectator, boolean atTerminal) {
    }

    private TradePresence() {
    }

    public static Verdict check(Party first, Party second, boolean sameLevel, double distanceSqr, int rangeBlocks) {
        if (first == null || second == null || !first.online() || !second.online()) {
            return Verdict.OFFLINE;
        }
        if (!first.alive() || !second.alive()) {
            return Verdict.DEAD;
        }
        if (first.spectator() || second.spectator()) {
            return Verdict.SPECTATING;
        }

        if (first.atTerminal() && second.atTerminal()) {
            return Verdict.OK;
        }
        // A negative range counts as zero, so only a distanceSqr of exactly 0 passes. For example,
        // a range of 8 allows distanceSqr up to 64.
        double limit = Math.max(0, rangeBlocks);
        if (!sameLevel || distanceSqr < 0.0 || distanceSqr > limit * limit) {
            return Verdict.TOO_FAR;
        }
        return Verdict.OK;
    }
}
