// Stand-in for net.minecraftforge.eventbus.api.bus.CancellableEventBus: the listeners of one cancellable event type (EventBus 7), fired by the host.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class CancellableEventBus<T> {
    private final List<Predicate<T>> listeners = new CopyOnWriteArrayList<>();

    private CancellableEventBus() {}

    public static <T> CancellableEventBus<T> create(Class<T> type) {
        return new CancellableEventBus<>();
    }

    /** A listener answers true to cancel the event. */
    public void addListener(Predicate<T> listener) {
        listeners.add(listener);
    }

    /** Gives the event to each listener in the order they were added, until one cancels it; true if one did. */
    public boolean post(T event) {
        return listeners.stream().anyMatch(listener -> listener.test(event));
    }
}
