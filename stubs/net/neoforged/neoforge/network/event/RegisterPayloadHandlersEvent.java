// Stand-in for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.network.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event {
    public PayloadRegistrar registrar(String version) { return null; }
    protected RegisterPayloadHandlersEvent() {}
}
