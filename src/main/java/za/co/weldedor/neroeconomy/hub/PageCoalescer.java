package za.co.weldedor.neroeconomy.hub;

import java.util.function.LongSupplier;

/**
 * Decides when a hub page is sent again: at most once per tick, on ticks that are a multiple of
 * the interval, and only when the page's signature changed, unless a send was forced.
 */
public final class PageCoalescer {
    /**
     * Long.MIN_VALUE so the first tick given never counts as already used.
     */
    private long lastTick = Long.MIN_VALUE;
    private long lastSignature;
    private boolean sentOnce;
    /**
     * Starts forced so the first call that reaches the signature always sends.
     */
    private boolean forced = true;

    /** Asks for a send on the next tick that is not already used. */
    public void force() {
        forced = true;
    }

    /** Whether a send has been forced and not yet made. */
    public boolean forced() {
        return forced;
    }

    /**
     * Whether this tick should send: a forced or first send goes through, otherwise only on an
     * interval tick and only when the signature changed since the last send.
     */
    public boolean due(long tick, int interval, LongSupplier signature) {
        // At most one send per tick, even when forced. The forced flag survives until a later tick
        // sends.
        if (tick == lastTick) {
            return false;
        }
        // floorMod keeps the interval test correct for negative ticks. An interval of 1 or less
        // checks every tick.
        boolean check = forced || !sentOnce || interval <= 1 || Math.floorMod(tick, interval) == 0;
        if (!check) {
            return false;
        }
        // The signature is only worked out on ticks that pass the check above.
        long current = signature.getAsLong();
        // A refusal here leaves lastTick untouched, so the next interval tick checks again.
        if (!forced && sentOnce && current == lastSignature) {
            return false;
        }
        lastTick = tick;
        lastSignature = current;
        sentOnce = true;
        forced = false;
        return true;
    }
}
