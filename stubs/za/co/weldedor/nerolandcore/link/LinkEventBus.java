// Stand-in for za.co.weldedor.nerolandcore.link.LinkEventBus: pushes Link events to subscribed remote clients (here: subscribers).
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkEventBus {
    private static final Logger LOG = LoggerFactory.getLogger("nerolandcore/link");
    private final List<Consumer<LinkEvent>> subscribers = new CopyOnWriteArrayList<>();

    LinkEventBus() {}

    /** Host: receives every published event. */
    public void subscribe(Consumer<LinkEvent> subscriber) {
        subscribers.add(subscriber);
    }

    /** A failing subscriber is logged; it never reaches the publishing mod. */
    public void publish(LinkEvent event) {
        for (Consumer<LinkEvent> subscriber : subscribers) {
            try {
                subscriber.accept(event);
            } catch (RuntimeException failure) {
                LOG.warn("Link event subscriber failed", failure);
            }
        }
    }
}
