package za.co.weldedor.neroeconomy.fabric;

import net.fabricmc.api.ModInitializer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.platform.Services;

/**
 * Fabric common initializer.
 * Business logic lives in {@link NeroEconomyCommon}; this only boots it and the Fabric
 * platform services.
 */
public final class NeroEconomyFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        NeroEconomyCommon.LOGGER.info("[NeroEconomy] Fabric bootstrap");
        // Common setup runs before the platform and network services are registered below.
        NeroEconomyCommon.init();
        // Fabric events are global, so no event bus is passed.
        Services.PLATFORM.register(null);
        // The network platform ignores its argument on Fabric, so null is passed here too.
        Services.NETWORK.register(null);
    }
}
