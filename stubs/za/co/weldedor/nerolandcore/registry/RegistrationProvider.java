// Stand-in for za.co.weldedor.nerolandcore.registry.RegistrationProvider (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.registry;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class RegistrationProvider <T> {
    public static void attach(Object loaderBus) { }
    public static <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registry, String modId) { return null; }
    public <I extends T> RegistrationProvider.RegistryEntry<I> register(String name, Function<ResourceKey<T>,? extends I> factory) { return null; }
    protected RegistrationProvider() {}
    public static class RegistryEntry <T> {
        public T get() { return null; }
        protected RegistryEntry() {}
    }
}
