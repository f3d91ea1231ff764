// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: the client setup step on a mod's bus group.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class FMLClientSetupEvent {
    private final Executor mainThread;

    /** Work enqueued by listeners runs on the main thread's executor once the event is done. */
    public FMLClientSetupEvent(Executor mainThread) {
        this.mainThread = mainThread;
    }

    public static EventBus<FMLClientSetupEvent> getBus(BusGroup modBusGroup) {
        return EventBus.create(modBusGroup, FMLClientSetupEvent.class);
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return CompletableFuture.runAsync(work, mainThread);
    }
}
