// Stand-in for org.apache.maven.artifact.versioning.ArtifactVersion: a mod version; toString() gives it as written.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
