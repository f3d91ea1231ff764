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
    public static final Event<ClientTickEvents.EndTick> END_CLIENT_TICK = new Event<>();
    protected ClientTickEvents() {}
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
