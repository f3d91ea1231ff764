// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.neoforged.bus.api.Event;

public class ClientTickEvent extends net.neoforged.bus.api.Event {
    protected ClientTickEvent() {}
    public static class Post extends ClientTickEvent {
        protected Post() {}
    }
}
