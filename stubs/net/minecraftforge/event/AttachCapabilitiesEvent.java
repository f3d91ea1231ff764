// Stand-in for net.minecraftforge.event.AttachCapabilitiesEvent: fired for a new object so mods attach capability providers.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class AttachCapabilitiesEvent<T> {
    private final T object;
    private final Map<Identifier, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    protected AttachCapabilitiesEvent(T object) {
        this.object = object;
    }

    public T getObject() { return object; }

    public void addCapability(Identifier key, ICapabilityProvider cap) {
        if (capabilities.putIfAbsent(key, cap) != null) {
            throw new IllegalStateException("Duplicate capability key " + key);
        }
    }

    /** Runs when the object's capabilities are invalidated. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * These getters return the live collections, open to change; Forge's event returns
     * unmodifiable views.
     */
    public Map<Identifier, ICapabilityProvider> getCapabilities() { return capabilities; }

    public List<Runnable> getListeners() { return listeners; }

    public static class BlockEntities extends AttachCapabilitiesEvent<BlockEntity> {
        public static final EventBus<AttachCapabilitiesEvent.BlockEntities> BUS = EventBus.create(AttachCapabilitiesEvent.BlockEntities.class);

        public BlockEntities(BlockEntity blockEntity) {
            super(blockEntity);
        }
    }
}
