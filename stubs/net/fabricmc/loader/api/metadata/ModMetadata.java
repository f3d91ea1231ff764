// Stand-in for net.fabricmc.loader.api.metadata.ModMetadata: a mod's id and version.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
    String getId();
}
