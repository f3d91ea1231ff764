// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class FMLClientSetupEvent {
    public static EventBus<FMLClientSetupEvent> getBus(BusGroup modBusGroup) { return null; }
    public CompletableFuture<Void> enqueueWork(Runnable work) { return null; }
    protected FMLClientSetupEvent() {}
}
