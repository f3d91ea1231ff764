// Stand-in for org.apache.maven.artifact.versioning.ArtifactVersion (I): a plain replacement written from the mod's calls.
package org.apache.maven.artifact.versioning;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface ArtifactVersion {
}
