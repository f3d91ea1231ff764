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
     * Every action a preview fires is dropped here, whatever its target or values.
     */
    @Override
    public void send(HubAction action, UUID target, long valueA, long valueB, String text) {
        // Deliberately nothing.
    }
}
