// Stand-in for za.co.weldedor.nerolandcore.link.LinkAlerts: delivers alerts to players' Link feeds (here: to subscribers).
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkAlerts {
    private static final Logger LOG = LoggerFactory.getLogger("nerolandcore/link");
    private static final LinkAlerts INSTANCE = new LinkAlerts();
    private static final List<BiConsumer<UUID, LinkAlert>> SUBSCRIBERS = new CopyOnWriteArrayList<>();

    protected LinkAlerts() {}

    public static LinkAlerts get(MinecraftServer server) {
        return INSTANCE;
    }

    /** Host: receives every alert raised, with the player it is for. */
    public static void subscribe(BiConsumer<UUID, LinkAlert> subscriber) {
        SUBSCRIBERS.add(subscriber);
    }

    public void raise(MinecraftServer server, UUID player, LinkAlert alert) {
        for (BiConsumer<UUID, LinkAlert> subscriber : SUBSCRIBERS) {
            try {
                subscriber.accept(player, alert);
            } catch (RuntimeException failure) {
                LOG.warn("Link alert subscriber failed", failure);
            }
        }
    }
}
