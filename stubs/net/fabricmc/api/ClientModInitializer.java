// Stand-in for net.fabricmc.api.ClientModInitializer: Fabric's client entrypoint type.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
