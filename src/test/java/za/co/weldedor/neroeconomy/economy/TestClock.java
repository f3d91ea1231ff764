package za.co.weldedor.neroeconomy.economy;

/** Moves the economy clock forward through the ledger's wall-clock seam, for deadlines and hold periods. */
public final class TestClock {
    private static long shift;

    private TestClock() {
    }

    public static synchronized void advanceMinutes(long minutes) {
        shift += minutes * 60_000L;
        long now = shift;
        EconomySavedData.wallClockForTest(() -> System.currentTimeMillis() + now);
    }
}
