// Stand-in for za.co.weldedor.nerolandcore.link.LinkEvent: a live-topic event for one player (module, topic, JSON payload).
package za.co.weldedor.nerolandcore.link;

import com.google.gson.JsonObject;
import java.util.UUID;

public record LinkEvent(String moduleId, String topic, UUID player, JsonObject payload) {
    public static LinkEvent forPlayer(String moduleId, String topic, UUID player, JsonObject payload) {
        return new LinkEvent(moduleId, topic, player, payload);
    }
}
