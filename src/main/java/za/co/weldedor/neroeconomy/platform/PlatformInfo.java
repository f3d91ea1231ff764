/*
 * Loader-neutral view of the platform, where isModLoaded matches an entry's id plus a space so foo
 * never matches foobar 1.0.
 */
package za.co.weldedor.neroeconomy.platform;

import java.util.List;

public interface PlatformInfo {
    void register(Object bus);

    String getPlatformName();
    boolean isDevelopmentEnvironment();
    String getModVersion();
    List<String> getLoadedModIds();

    default boolean isModLoaded(String modId) {
        return getLoadedModIds().stream().anyMatch(entry -> entry.startsWith(modId + " "));
    }
}
