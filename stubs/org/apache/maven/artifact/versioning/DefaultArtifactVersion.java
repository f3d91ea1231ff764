// Stand-in for org.apache.maven.artifact.versioning.DefaultArtifactVersion: a version as written in a mod descriptor.
package org.apache.maven.artifact.versioning;

public class DefaultArtifactVersion implements ArtifactVersion {
    private final String version;

    public DefaultArtifactVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() { return version; }
}
