package za.co.weldedor.neroeconomy.network;

/** Client inbox for {@link AutoTraderStatePayload}, mirroring {@link ClientHubPage}. */
public final class ClientAutoTrader {
    /**
     * One slot only: a newer snapshot replaces an unread older one for any container.
     */
    private static AutoTraderStatePayload latest;

    private ClientAutoTrader() {}

    public static synchronized void accept(AutoTraderStatePayload value) {
        latest = value;
    }

    /** The delivered snapshot when it is for {@code containerId}, else {@code null}. */
    public static synchronized AutoTraderStatePayload poll(int containerId) {
        AutoTraderStatePayload value = latest;
        // A snapshot for a different container stays in place until replaced or cleared. A
        // matching one is handed over once.
        if (value == null || value.containerId() != containerId) {
            return null;
        }
        latest = null;
        return value;
    }

    public static synchronized void clear() {
        latest = null;
    }
}
