// Stand-in for net.minecraftforge.forgespi.language.IModInfo: a mod's id and version from its mods.toml.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();

    String getModId();
}
