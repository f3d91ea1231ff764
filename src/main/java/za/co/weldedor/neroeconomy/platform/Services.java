/*
 * Looks up one implementation of each platform interface through ServiceLoader when the class
 * initializes, PLATFORM before NETWORK.
 */
package za.co.weldedor.neroeconomy.platform;

import java.util.ServiceLoader;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;

public final class Services {
    public static final PlatformInfo PLATFORM = load(PlatformInfo.class);
    public static final NetworkPlatform NETWORK = load(NetworkPlatform.class);

    private Services() {
    }

    /**
     * Takes the first provider found and throws if none is registered, which fails class
     * initialization.
     */
    private static <T> T load(Class<T> type) {
        T service = ServiceLoader.load(type)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing NeroEconomy service " + type.getName()));
        NeroEconomyCommon.LOGGER.debug("Loaded {} -> {}", type.getSimpleName(), service.getClass().getName());
        return service;
    }
}
