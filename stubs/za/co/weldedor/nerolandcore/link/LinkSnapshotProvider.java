// Stand-in for za.co.weldedor.nerolandcore.link.LinkSnapshotProvider (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.google.gson.*;

public interface LinkSnapshotProvider {
    default String moduleId() { return null; }
    default int schemaVersion() { return 0; }
    default List<String> sections() { return null; }
    default JsonObject snapshot(UUID playerId, String section, Map<String,String> params) { return null; }
}
