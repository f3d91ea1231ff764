// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent: the client's tick events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    /** After each client tick. */
    public static class Post extends ClientTickEvent {
    }
}
