// Stand-in for net.minecraftforge.eventbus.api.bus.BusGroup: a group of event buses, such as one mod's bus group.
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BusGroup {
    final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    public static BusGroup create(String name) {
        return new BusGroup();
    }
}
