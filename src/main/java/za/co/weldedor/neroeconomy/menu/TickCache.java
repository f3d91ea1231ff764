package za.co.weldedor.neroeconomy.menu;

import java.util.function.Supplier;

/**
 * A one-slot memo keyed by server tick, for {@code ContainerData} providers.
 * The value is recomputed at most once per tick; staleness is bounded to one tick.
 */
public final class TickCache<T> {
    /**
     * filled marks the first fill. Without it, tick 0 would match the default tick before any
     * value was computed.
     */
    private boolean filled;
    private long tick;
    private T value;

    public T get(long currentTick, Supplier<T> compute) {
        if (!filled || tick != currentTick) {
            value = compute.get();
            tick = currentTick;
            filled = true;
        }
        return value;
    }

    /**
     * The next get recomputes regardless of the tick.
     */
    public void invalidate() {
        filled = false;
    }
}
