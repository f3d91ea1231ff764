// Stand-in for za.co.weldedor.nerolandcore.link.LinkActionHandler (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.google.gson.*;

public interface LinkActionHandler {
    default String moduleId() { return null; }
    default List<String> actionIds() { return null; }
    default boolean allowOffline(String actionId) { return false; }
    default LinkActionResult execute(UUID playerId, String actionId, JsonObject params) { return null; }
}
