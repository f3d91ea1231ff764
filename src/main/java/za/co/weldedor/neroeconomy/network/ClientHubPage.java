package za.co.weldedor.neroeconomy.network;

import za.co.weldedor.neroeconomy.hub.HubPage;

/**
 * Latest {@link HubPagePayload} page received by this client, held until a screen for the container
 * it answers takes it.
 */
public final class ClientHubPage {
    private static HubPage latest;

    private ClientHubPage() {
    }

    public static synchronized void accept(HubPagePayload message) {
        // A null message empties the slot.
        latest = message == null ? null : message.page();
    }

    /**
     * The delivered page when it is for {@code containerId}, else {@code null}. The page is handed
     * over once and never again.
     */
    public static synchronized HubPage poll(int containerId) {
        HubPage page = latest;
        // A page for another container is neither returned nor discarded. It waits until it is
        // replaced or cleared.
        if (page == null || page.containerId() != containerId) {
            return null;
        }
        // Clearing the slot on hand-over means a second poll for the same container returns null.
        latest = null;
        return page;
    }

    /** Discards any page not yet handed over. */
    public static synchronized void clear() {
        latest = null;
    }
}
