// Stand-in for net.minecraftforge.event.AttachCapabilitiesEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class AttachCapabilitiesEvent <T> {
    public T getObject() { return null; }
    public void addCapability(Identifier key, ICapabilityProvider cap) { }
    public void addListener(Runnable listener) { }
    protected AttachCapabilitiesEvent() {}
    public static class BlockEntities extends AttachCapabilitiesEvent<BlockEntity> {
        public static EventBus<AttachCapabilitiesEvent.BlockEntities> BUS = null;
        protected BlockEntities() {}
    }
}
