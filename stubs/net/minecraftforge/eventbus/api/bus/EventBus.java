// Stand-in for net.minecraftforge.eventbus.api.bus.EventBus: the listeners of one event type (EventBus 7), fired by the host.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    private EventBus() {}

    /** A game event's bus, in the default group. */
    public static <T> EventBus<T> create(Class<T> type) {
        return new EventBus<>();
    }

    /** The bus of this event type in a group (a mod's bus group): one bus per type and group. */
    @SuppressWarnings("unchecked")
    public static <T> EventBus<T> create(BusGroup group, Class<T> type) {
        return (EventBus<T>) group.buses.computeIfAbsent(type, t -> new EventBus<>());
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    /** Gives the event to each listener in the order they were added. */
    public void post(T event) {
        listeners.forEach(listener -> listener.accept(event));
    }
}
