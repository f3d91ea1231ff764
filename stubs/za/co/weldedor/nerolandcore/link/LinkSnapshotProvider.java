// Stand-in for za.co.weldedor.nerolandcore.link.LinkSnapshotProvider: a module's read-only Link sections (the mod implements it).
package za.co.weldedor.nerolandcore.link;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface LinkSnapshotProvider {
    String moduleId();

    int schemaVersion();

    List<String> sections();

    /** Called off the server thread. */
    JsonObject snapshot(UUID playerId, String section, Map<String, String> params);
}
