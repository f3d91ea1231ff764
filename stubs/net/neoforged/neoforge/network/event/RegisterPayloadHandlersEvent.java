// Stand-in for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: on the mod bus, mods register their payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /** A registrar for payloads of the given network version (the host has one version, so it is not kept). */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
