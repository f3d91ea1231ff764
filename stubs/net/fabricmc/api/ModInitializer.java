// Stand-in for net.fabricmc.api.ModInitializer: Fabric's common entrypoint type.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
