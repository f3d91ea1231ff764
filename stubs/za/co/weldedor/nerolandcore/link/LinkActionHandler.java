// Stand-in for za.co.weldedor.nerolandcore.link.LinkActionHandler: a module's remote (Link) actions (the mod implements it).
package za.co.weldedor.nerolandcore.link;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.UUID;

public interface LinkActionHandler {
    String moduleId();

    List<String> actionIds();

    boolean allowOffline(String actionId);

    /** Called off the server thread. */
    LinkActionResult execute(UUID playerId, String actionId, JsonObject params);
}
