// Stand-in for net.fabricmc.loader.api.FabricLoader: the loader's view of the loaded mods.
package net.fabricmc.loader.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface FabricLoader {
    List<ModContainer> MODS = new ArrayList<>();
    FabricLoader INSTANCE = new FabricLoader() { };

    default boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }
    static FabricLoader getInstance() { return INSTANCE; }

    default Optional<ModContainer> getModContainer(String id) {
        return MODS.stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    /**
     * This returns the mutable MODS list itself, but Fabric's collection cannot be modified.
     */
    default Collection<ModContainer> getAllMods() { return MODS; }
}
