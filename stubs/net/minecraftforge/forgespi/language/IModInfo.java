// Stand-in for net.minecraftforge.forgespi.language.IModInfo (I): a plain replacement written from the mod's calls.
package net.minecraftforge.forgespi.language;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    default ArtifactVersion getVersion() { return null; }
    default String getModId() { return null; }
}
