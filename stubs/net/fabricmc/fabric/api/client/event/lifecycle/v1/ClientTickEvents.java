// Stand-in for net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public class ClientTickEvents {
    public static Event<ClientTickEvents.EndTick> END_CLIENT_TICK = null;
    protected ClientTickEvents() {}
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
