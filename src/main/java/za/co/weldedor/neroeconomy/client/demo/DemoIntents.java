package za.co.weldedor.neroeconomy.client.demo;

import java.util.UUID;

import za.co.weldedor.neroeconomy.client.HubIntents;
import za.co.weldedor.neroeconomy.hub.HubAction;

/**
 * The preview's intents: a preview drives no tab, so nothing is ever sent.
 */
public final class DemoIntents implements HubIntents {
    /** Sharable: it holds no state. */
    public static final DemoIntents NONE = new DemoIntents();

    private DemoIntents() {
    }

    /**
     * Every action a preview fires is dropped here, whatever its id, price or quantity.
     */
    @Override
    public void send(HubAction action, UUID id, long price, long quantity, String text) {
        // Deliberately nothing.
    }
}
