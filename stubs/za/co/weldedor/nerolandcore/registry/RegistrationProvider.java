// Stand-in for za.co.weldedor.nerolandcore.registry.RegistrationProvider: registers a mod's entries into the game registries.
package za.co.weldedor.nerolandcore.registry;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registers at once, as on Fabric. (Forge and NeoForge would queue the factories in a deferred
 * register that attach(modBus) hooks to the registry event; nothing here needs that.)
 */
public final class RegistrationProvider<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final Registry<T> registry;
    private final String modId;

    private RegistrationProvider(ResourceKey<? extends Registry<T>> registryKey, Registry<T> registry, String modId) {
        this.registryKey = registryKey;
        this.registry = registry;
        this.modId = modId;
    }

    /** Forge/NeoForge hook for deferred registers; registration is immediate here, so nothing to do. */
    public static void attach(Object loaderBus) { }

    @SuppressWarnings("unchecked")
    public static <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registry, String modId) {
        Registry<T> target = (Registry<T>) BuiltInRegistries.byKey(registry);
        if (target == null) {
            throw new IllegalArgumentException("No registry " + registry.identifier());
        }
        return new RegistrationProvider<>(registry, target, modId);
    }

    /** Creates the entry under modId:name and registers it now. */
    public <I extends T> RegistrationProvider.RegistryEntry<I> register(String name, Function<ResourceKey<T>, ? extends I> factory) {
        Identifier id = Identifier.fromNamespaceAndPath(modId, name);
        I value = factory.apply(ResourceKey.create(registryKey, id));
        Registry.register(registry, id, value);
        return new RegistryEntry<>(value);
    }

    public static final class RegistryEntry<T> {
        private final T value;

        private RegistryEntry(T value) {
            this.value = value;
        }

        public T get() { return value; }
    }
}
